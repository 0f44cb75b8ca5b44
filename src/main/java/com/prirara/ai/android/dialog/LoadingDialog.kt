package com.prirara.ai.android.dialog

import android.app.Activity
import android.view.ViewGroup
import com.prirara.ai.video.android.R

/** The single modal "please wait" spinner shown around network calls. */
object LoadingDialog {
    private var dialog: BaseDialog? = null

    /** Replaces any dialog already shown; [onDismiss] runs when this one goes away. */
    fun show(activity: Activity, cancelable: Boolean, onDismiss: (() -> Unit)?) {
        hide()
        dialog = object : BaseDialog(context = activity, width = ViewGroup.LayoutParams.WRAP_CONTENT, cancelable = cancelable) {
            override fun getLayoutId(): Int = R.layout.dialog_loading
        }.apply {
            setOwnerActivity(activity)
            setOnDismissListener { onDismiss?.invoke() }
            show()
        }
    }

    /** A dialog whose activity is already destroyed has lost its window, so it is only dropped. */
    fun hide() {
        dialog?.let { if (it.isShowing && it.ownerActivity?.isDestroyed == false) it.dismiss() }
        dialog = null
    }
}
