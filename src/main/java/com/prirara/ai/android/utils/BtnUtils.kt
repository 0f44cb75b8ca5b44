package com.prirara.ai.android.utils

import android.os.SystemClock

object BtnUtils {
    private const val DELAY_MS = 500L
    private var lastClick = -DELAY_MS

    /** False when the last valid click was less than 500 ms ago. */
    fun isValidClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClick < DELAY_MS) return false
        lastClick = now
        return true
    }
}
