package com.prirara.ai.android.dialog

import android.app.Activity
import android.view.View
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/**
 * "Your video is being generated" notice. Its cancel button stays hidden until [showNoticeBtn]
 * (the task exists); tapping it hides the notice and runs onClose.
 */
object NoticeLoadingDialog {
    private var dialog: BaseDialog? = null

    fun show(activity: Activity, cancelable: Boolean, onDismiss: (() -> Unit)?, onClose: () -> Unit) {
        // Callers come straight from a LoadingDialog, which this notice replaces.
        LoadingDialog.hide()
        hide()
        dialog = object : BaseDialog(
            context = activity, width = DpUtils.screenWidth - DpUtils.dp2px(activity, 40F), cancelable = cancelable
        ) {
            override fun initView() {
                super.initView()
                findViewById<View>(R.id.dlg_notice_btn).setOnClickListener {
                    hide()
                    onClose()
                }
            }

            override fun getLayoutId(): Int = R.layout.dialog_notice_loading
        }.apply {
            setOwnerActivity(activity)
            setOnDismissListener { onDismiss?.invoke() }
            show()
        }
    }

    fun showNoticeBtn() {
        dialog?.findViewById<View>(R.id.dlg_notice_btn)?.visibility = View.VISIBLE
    }

    fun hide() {
        dialog?.let { if (it.isShowing && it.ownerActivity?.isDestroyed == false) it.dismiss() }
        dialog = null
    }
}
