package com.prirara.ai.android.helper

import android.app.Activity

/**
 * Keeps the started activities (BaseActivity adds itself in onCreate and removes itself in
 * onDestroy).
 */
class AppManager private constructor() {
    private val activities = ArrayList<Activity>()

    fun addActivity(activity: Activity) {
        activities.add(activity)
    }

    fun removeActivity(activity: Activity) {
        activities.remove(activity)
    }

    /** Finishes every activity that is still kept. */
    fun exit() {
        activities.toList().forEach { if (!it.isFinishing) it.finish() }
        activities.clear()
    }

    companion object {
        private val instance = AppManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
