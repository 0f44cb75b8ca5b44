/*
 * Launches an activity from a Context with optional extras, applies a slide-in-from-right
 * transition, and can finish the caller; the short overload just passes a null Bundle.
 */
package com.prirara.ai.android.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.prirara.ai.video.android.R

object ActivityUtils {

    fun pushFromRight(activity: Activity) {
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out)
    }

    fun startIntent(
        context: Context,
        activityClass: Class<*>?,
        isFinish: Boolean = false
    ) {
        startIntent(context, null, activityClass, isFinish)
    }

    /**
     * 跳转Activity
     *
     * @param bundle   跳转携带的参数
     * @param activityClass 跳转到的类
     * @param isFinish 是否finish上一个activity
     */
    fun startIntent(
        context: Context,
        bundle: Bundle?,
        activityClass: Class<*>?,
        isFinish: Boolean
    ) {
        try {
            val intent = Intent(context, activityClass)
            if (null != bundle) {
                intent.putExtras(bundle)
            }
            context.startActivity(intent)
            // For a non-Activity context the cast throws ClassCastException after startActivity
            // has already run, so the catch skips both the transition and finish.
            pushFromRight(context as Activity)
            if (isFinish) {
                context.finish()
            }
        } catch (e: Exception) {
            // Every failure is only printed, so callers get no signal that the launch failed.
            e.printStackTrace()
        }
    }
}
