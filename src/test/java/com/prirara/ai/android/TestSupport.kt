package com.prirara.ai.android

import android.app.Activity
import android.graphics.Rect
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.google.android.gms.auth.api.signin.SignInStandInActivity
import com.prirara.ai.android.app.App
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.utils.BtnUtils
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.BillingStore
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.StoreProduct
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The backend stand-in on a free port, with the app's RxHttp pointed at it. */
object Backend {
    val url: String get() = BackendServer.start(0).also { System.setProperty("backend.url", it) }

    /** A new, empty backend (no users, no coins, no tasks) for the next test. */
    fun fresh(): String {
        // BtnUtils' double-click guard outlives the test that set it, while the clock starts over.
        BtnUtils::class.java.getDeclaredField("lastClick").apply { isAccessible = true }.setLong(null, -1000L)
        BackendServer.stop()
        BackendServer.pollsToFinish = 3
        BackendServer.resultEntries = 2
        return url
    }
}

/** A store that pays for everything: the one way to buy coins or VIP, and only in tests. */
object PayingStore : BillingStore {
    override fun pay(product: StoreProduct) = true
}

/** Gives billing a paying store (after App.onCreate, which sets it back to unpaid). */
fun payWithTestStore() {
    Purchases.store = PayingStore
}

/**
 * Buys the coin market's preselected pack with a paying test store, as a user does from the coin
 * row, and returns the balance the backend answers (stored under "coins").
 */
fun buyCoins(): Int {
    payWithTestStore()
    val market = Robolectric.buildActivity(CoinsMarketActivity::class.java).setup()
    try {
        val buy = market.get().findViewById<View>(R.id.btn_buy)
        waitUntil { buy.isEnabled }
        tap(buy)
        waitUntil { App.prefs.pull("coins", 0) > 0 }
        return App.prefs.pull("coins", 0)
    } finally {
        market.pause().stop().destroy()
        settle(200)
    }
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
fun settle(quietMs: Long = 700, timeoutMs: Long = 20000) {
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

/** Moves the clock past BtnUtils' double-click guard, so the next tap counts. */
fun nextTap() = ShadowSystemClock.advanceBy(Duration.ofSeconds(1))

/** Taps [view] as a user does, past the double-click guard. */
fun tap(view: View) {
    nextTap()
    view.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/** Starts MainActivity as the launcher does, against the backend stand-in. */
fun launchMain(): ActivityController<MainActivity> {
    Backend.url
    return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** Runs [block] on a settled MainActivity and destroys it afterwards. */
fun <R> withMain(block: (MainActivity) -> R): R {
    val controller = launchMain()
    try {
        settle()
        return block(controller.get())
    } finally {
        controller.pause().stop().destroy()
        settle(200)
    }
}

/**
 * Answers the Google sign-in stand-in that [host] started for a result: types [email] and [name]
 * (and [photo], the account's picture URL) and taps OK (or Cancel when [email] is null), then hands the result back to [host].
 */
fun answerSignIn(host: Activity, email: String?, name: String = "Test User", photo: String = "") {
    val request = shadowOf(host).nextStartedActivityForResult
    val screen = Robolectric.buildActivity(SignInStandInActivity::class.java, request.intent).setup().get()
    if (email != null) {
        screen.findViewById<EditText>(SignInStandInActivity.EMAIL_FIELD).setText(email)
        screen.findViewById<EditText>(SignInStandInActivity.NAME_FIELD).setText(name)
        screen.findViewById<EditText>(SignInStandInActivity.PHOTO_FIELD).setText(photo)
        screen.findViewById<Button>(SignInStandInActivity.OK_BUTTON).performClick()
    } else {
        screen.findViewById<Button>(SignInStandInActivity.CANCEL_BUTTON).performClick()
    }
    shadowOf(host).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** The texts of the TextViews under [view] that show on the screen, in screen order. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
    else -> emptyList()
}

fun Activity.texts() = visibleTexts(window.decorView)
