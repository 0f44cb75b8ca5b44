/*
 * Builds the app's MaterialDialog prompts from string resources. Each one shows at once and runs
 * the given lambda from its positive button. The three purchase results share showResult, which
 * only swaps in the restored message. The update dialog is the one that turns off auto-dismiss, so
 * its caller decides when it closes.
 */
package com.prirara.ai.android.utils

import android.app.Activity
import com.afollestad.materialdialogs.MaterialDialog
import com.prirara.ai.video.android.R

object DialogUtils {

    fun showNetErrorDialog(activity: Activity, onOk: () -> Unit) {
        MaterialDialog(activity).show {
            title(R.string.str_core_net_error_title)
            message(R.string.str_core_net_error_msg)
            // Auto-dismiss stays on, so the dialog closes by itself after onOk.
            positiveButton(android.R.string.ok) { onOk() }
        }
    }

    /**
     * The buttons don't close the dialog by themselves: onUpdate gets the dialog and dismisses it
     * unless the update is forced. A cancelable dialog also has a "Later" button.
     */
    fun showNeedUpdateDialog(activity: Activity, cancelable: Boolean, onUpdate: (MaterialDialog) -> Unit) {
        MaterialDialog(activity).show {
            title(R.string.str_core_update_title)
            message(R.string.str_core_update_msg)
            // A forced dialog has no negative button and ignores back and outside taps, so it
            // closes only if onUpdate dismisses it.
            positiveButton(R.string.str_core_update) { onUpdate(it) }
            // With auto-dismiss off, "Later" must dismiss the dialog explicitly.
            if (cancelable) negativeButton(R.string.str_core_later) { it.dismiss() }
            cancelable(cancelable)
            cancelOnTouchOutside(cancelable)
            noAutoDismiss()
        }
    }

    fun showNeedLoginDialog(activity: Activity, onLogin: () -> Unit) {
        MaterialDialog(activity).show {
            title(R.string.str_core_login_title)
            message(R.string.str_core_login_msg)
            positiveButton(R.string.str_core_login) { onLogin() }
            // Cancel has no callback and just closes the dialog.
            negativeButton(android.R.string.cancel)
        }
    }

    fun showNeedCoinsDialog(activity: Activity, onGo: () -> Unit) {
        MaterialDialog(activity).show {
            title(R.string.str_core_coins_title)
            message(R.string.str_core_coins_msg)
            positiveButton(R.string.str_core_coins_go) { onGo() }
            // Same layout as the login prompt; only onGo runs code.
            negativeButton(android.R.string.cancel)
        }
    }

    /** isRestore: the coins come from restored purchases rather than a new one. */
    fun showCoinsGetDialog(activity: Activity, isRestore: Boolean, onOk: () -> Unit) =
        showResult(activity, R.string.str_core_coins_get_title, R.string.str_core_coins_get_msg, isRestore, onOk)

    /**
     * Shares showResult; only the title and message resources differ.
     */
    fun showResultVipDialog(activity: Activity, isRestore: Boolean, onOk: () -> Unit) =
        showResult(activity, R.string.str_core_vip_title, R.string.str_core_vip_msg, isRestore, onOk)

    fun showResultLifetimeVipDialog(activity: Activity, isRestore: Boolean, onOk: () -> Unit) =
        showResult(activity, R.string.str_core_lifetime_title, R.string.str_core_lifetime_msg, isRestore, onOk)

    private fun showResult(activity: Activity, title: Int, message: Int, isRestore: Boolean, onOk: () -> Unit) {
        MaterialDialog(activity).show {
            title(title)
            // For a restore, every kind shows the same restored message under its own title: a
            // restored lifetime VIP shows the lifetime title with the restored text.
            message(if (isRestore) R.string.str_core_restored_msg else message)
            positiveButton(android.R.string.ok) { onOk() }
        }
    }
}
