package com.prirara.ai.android.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.ViewGroup
import com.prirara.ai.video.android.R

/**
 * Dialog on a transparent, untitled window: the layout of [getLayoutId] is [width] pixels wide
 * and [cancelable] decides whether back / touch outside cancels it.
 */
abstract class BaseDialog(context: Context, private val width: Int, private val cancelable: Boolean) :
    Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
        window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        setCancelable(cancelable)
        initView()
    }

    open fun initView() {
    }

    abstract fun getLayoutId(): Int
}
