// Stand-in for Firebase Analytics (service not rebuilt): events are logged locally (logcat) and the last
// ones kept in memory.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

object FirebaseAnalytics {
    private const val KEEP = 100
    private val recent = ArrayDeque<Pair<String, Bundle?>>()
    /** The last events logged, oldest first (at most 100). */
    val events: List<Pair<String, Bundle?>> @Synchronized get() = recent.toList()

    @Synchronized
    fun logEvent(name: String, params: Bundle?) {
        val copy = params?.let { Bundle(it) }
        Log.d("FirebaseAnalytics", "$name ${copy?.keySet()?.associateWith { copy.get(it) } ?: "{}"}")
        if (recent.size == KEEP) recent.removeFirst()
        recent.addLast(name to copy)
    }
}
