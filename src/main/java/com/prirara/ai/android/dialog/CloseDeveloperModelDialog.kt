/*
 * A dialog 40 dp narrower than the screen that back and outside touches cannot cancel. It fills
 * the shared dialog_message layout with developer-options text and two buttons.
 */
package com.prirara.ai.android.dialog

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/** Asks to turn developer options off: one button opens their settings page, the other closes. */
class CloseDeveloperModelDialog(activity: Activity) : BaseDialog(
    context = activity, width = DpUtils.screenWidth - DpUtils.dp2px(activity, 40F), cancelable = false
) {

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.dlg_title).setText(R.string.str_dlg_developer_title)
        findViewById<TextView>(R.id.dlg_message).setText(R.string.str_dlg_developer_msg)
        // The cancel view is set VISIBLE here. NotSupportDialog and PromptTipDialog use the same
        // layout without touching it.
        val btnClose = findViewById<TextView>(R.id.dlg_cancel)
        btnClose.setText(R.string.str_dlg_close)
        btnClose.visibility = View.VISIBLE
        btnClose.setOnClickListener { dismiss() }
        val btnSettings = findViewById<TextView>(R.id.dlg_ok)
        btnSettings.setText(R.string.str_dlg_open_settings)
        // Dismisses first, then starts the system developer-options screen through the dialog's
        // context, which is the activity passed in.
        btnSettings.setOnClickListener {
            dismiss()
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.dialog_message
    }
}
