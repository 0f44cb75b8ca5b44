/*
 * Fills the shared dialog_message layout with not-supported text. The dialog is 40 dp narrower
 * than the screen and not cancelable, so it closes only when its OK view dismisses it.
 */
package com.prirara.ai.android.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/** "This device is not supported"; only its OK button closes it. */
class NotSupportDialog(activity: Activity) : BaseDialog(
    context = activity, width = DpUtils.screenWidth - DpUtils.dp2px(activity, 40F), cancelable = false
) {

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.dlg_title).setText(R.string.str_dlg_not_support_title)
        findViewById<TextView>(R.id.dlg_message).setText(R.string.str_dlg_not_support_msg)
        // Only dismisses. The caller gets no result, because no listener or callback is passed in.
        findViewById<View>(R.id.dlg_ok).setOnClickListener { dismiss() }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }
}
