package com.prirara.ai.android.utils

import android.app.Activity
import android.graphics.Color
import androidx.core.view.WindowCompat

object StatusBarUtils {
    /** Transparent status bar with the content drawn behind it. */
    fun transitionStatusBar(activity: Activity) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        activity.window.statusBarColor = Color.TRANSPARENT
    }
}
