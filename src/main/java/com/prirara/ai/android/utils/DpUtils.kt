/*
 * Converts dp to pixels and reads the screen width from display metrics.
 */
package com.prirara.ai.android.utils

import android.content.Context
import android.content.res.Resources

object DpUtils {
    /** Width of the screen in pixels. */
    val screenWidth: Int
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Adding 0.5 before truncating rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5,
     * which is 28.
     */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Uses the system display metrics, so it needs no context.
     */
    fun dp2px(dp: Float): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()
}
