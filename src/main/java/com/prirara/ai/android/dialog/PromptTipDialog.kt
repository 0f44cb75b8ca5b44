/*
 * Reuses dialog_message for the prompt-writing tip, 40 dp narrower than the screen. Unlike
 * NotSupportDialog it is cancelable, so back or a touch outside also closes it.
 */
package com.prirara.ai.android.dialog

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/** A short tip on writing prompts; OK closes it. */
class PromptTipDialog(activity: Activity) : BaseDialog(
    context = activity, width = DpUtils.screenWidth - DpUtils.dp2px(activity, 40F), cancelable = true
) {

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.dlg_title).setText(R.string.str_dlg_prompt_tip_title)
        findViewById<TextView>(R.id.dlg_message).setText(R.string.str_dlg_prompt_tip_msg)
        // OK only dismisses and nothing is stored, so the tip can be shown again.
        findViewById<View>(R.id.dlg_ok).setOnClickListener { dismiss() }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }
}
