package com.prirara.ai.android

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import com.prirara.ai.android.func.home.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the backend stand-in once per JVM on a free port and points the app's RxHttp at it. */
object Backend {
    val url: String by lazy { BackendServer.start(0).also { System.setProperty("backend.url", it) } }
}

/** Runs the main looper until [done] holds, letting background requests finish in between. */
fun waitUntil(timeoutMs: Long = 15000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting")
        Thread.sleep(20)
    }
}

/** Lets the main looper run until it has had nothing to do for [quietMs]. */
fun settle(quietMs: Long = 1500, timeoutMs: Long = 20000) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        if (!looper.isIdle) {
            looper.idle(); quietSince = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - quietSince > quietMs) return
        Thread.sleep(20)
    }
}

/** Starts MainActivity as the launcher does, against the backend stand-in. */
fun launchMain(): ActivityController<MainActivity> {
    Backend.url
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The texts of the TextViews under [view] that show on the screen, in screen order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

fun Activity.texts() = visibleTexts(window.decorView)
