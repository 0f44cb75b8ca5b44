// Stand-in for Google Play services' Task (Google Sign-In is not rebuilt): an already finished call with
// its result or its failure; completion listeners run on the main thread.
package com.google.android.gms.tasks

import android.app.Activity
import android.os.Handler
import android.os.Looper

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(private val result: T?, val exception: Exception?) {
    /** The result; throws the failure when it is an [X], else wraps it in a RuntimeException. */
    @Suppress("UNCHECKED_CAST")
    fun <X : Throwable> getResult(exceptionType: Class<X>): T {
        if (exception != null) throw if (exceptionType.isInstance(exception)) exception else RuntimeException(exception)
        return result as T
    }

    fun addOnCompleteListener(activity: Activity, listener: OnCompleteListener<T>): Task<T> {
        Handler(Looper.getMainLooper()).post { if (!activity.isDestroyed) listener.onComplete(this) }
        return this
    }
}
