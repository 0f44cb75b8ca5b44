/*
 * Robolectric tests of the VIP purchase screen and the weekly event screen, each opened from
 * SettingsActivity as the app starts them. fromSettings builds the settings screen, taps a row and
 * builds the activity that row started from its intent. It calls created between onCreate and
 * onStart, so a test can see the screen before its data arrives. Every controller goes into
 * opened, and tearDown destroys them all. Purchases.store decides the outcome: without
 * payWithTestStore a buy is not paid, and a store with available = false makes the offerings fail.
 */
package com.prirara.ai.android

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.prirara.ai.android.app.App
import com.prirara.ai.android.func.inapp.GiftActivity
import com.prirara.ai.android.func.inapp.GoogleInAppVipActivity
import com.prirara.ai.android.func.setting.SettingsActivity
import com.prirara.ai.video.android.R
import com.revenuecat.purchases.BillingStore
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.models.StoreProduct
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Issue 11: the VIP screen and the weekly event screen, reached from the settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class VipEventTest {
    /**
     * Every controller built in a test, kept so that tearDown can destroy them after each test.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @Before fun setUp() {
        Backend.fresh()
    }

    /**
     * Reversed order destroys each started screen before the settings screen that opened it.
     */
    @After fun tearDown() { opened.asReversed().forEach { it.pause().stop().destroy() }; settle(200) }

    /** Opens SettingsActivity, taps [row] and opens the screen it starts, as the program does. */
    @Suppress("UNCHECKED_CAST")
    private fun fromSettings(row: Int, created: (Activity) -> Unit = {}): Activity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { opened += it }.get()
        tap(settings.findViewById(row))
        // The intent that settings started for the tapped row names the screen to build.
        val intent: Intent = shadowOf(settings).nextStartedActivity
        // The class is known only from the intent at runtime, hence the unchecked cast.
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent)
            .create().also { opened += it }
        // created sees the activity after onCreate and before onStart, for example the loading
        // animation while vip_list is still gone.
        created(screen.get())
        return screen.start().postCreate(null).resume().visible().get()
    }

    /** The VIP screen with its offerings loaded. */
    private fun vip(created: (Activity) -> Unit = {}) = fromSettings(R.id.tv_set_vip, created).also { a ->
        assertTrue(a is GoogleInAppVipActivity)
        // vip_list showing marks that the offerings have loaded.
        waitUntil { a.findViewById<View>(R.id.vip_list).isShown }
    }

    /**
     * Rows in child order, meaning only the laid-out children.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.vip_list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.buy(row: Int?) {
        // A null row taps the lifetime block instead of a grid row; either way buy is tapped next.
        tap(if (row == null) findViewById(R.id.ll_lifetime) else rows()[row])
        tap(findViewById(R.id.btn_buy))
    }
    private fun coins() = App.prefs.pull("coins", 0)
    private fun isVip() = App.prefs.pull("pref_is_vip", false)
    /**
     * Texts of the latest dialog if it is still showing, otherwise an empty list, which also
     * covers the case of no dialog at all.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { visibleTexts(it.window!!.decorView) }.orEmpty()

    @Test
    fun vipBuyWithPaidBilling() {
        val a = vip { loading ->   // the offerings are on their way
            assertEquals(View.VISIBLE, loading.findViewById<View>(R.id.vip_animation_view).visibility)
            assertEquals(View.GONE, loading.findViewById<View>(R.id.vip_list).visibility)
        }
        assertFalse(a.findViewById<View>(R.id.vip_animation_view).isShown)
        // Three grid prices, with a lifetime offer of $49.99 shown against a struck-through
        // $99.99.
        assertEquals(listOf("$4.99", "$9.99", "$49.99"), a.rows().map { it.findViewById<TextView>(R.id.tv_item_price).text.toString() })
        assertEquals("$49.99", a.text(R.id.tv_lifetime_price_offer))
        assertEquals("$99.99", a.text(R.id.tv_lifetime_price))
        assertTrue(a.findViewById<TextView>(R.id.tv_lifetime_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        // Buy stays disabled until a plan is chosen.
        assertFalse(a.findViewById<View>(R.id.btn_buy).isEnabled)

        payWithTestStore()
        a.buy(2)
        assertEquals(listOf(false, false, true), a.rows().map { it.isSelected })
        assertEquals("Buy", a.text(R.id.btn_buy))
        // The purchase completes in the background, so the test waits for row 2's 500 coins.
        waitUntil { coins() == 500 }
        assertTrue(isVip())
        assertEquals("Subscription successful", ShadowToast.getTextOfLatestToast())
        assertTrue(dialogTexts().contains("Welcome to Pro"))
    }

    @Test
    fun lifetimeSub03AndOtherSubscriptionsCreditTheirCoins() {
        val a = vip()
        payWithTestStore()
        a.buy(1)                                   // sub03
        // Row 1 credits 100 coins along with VIP.
        waitUntil { coins() == 100 }
        assertTrue(isVip())

        // The VIP flag is cleared before each further buy so that isVip proves that buy set it
        // again.
        App.prefs.push("pref_is_vip", false)
        a.buy(0)                                   // sub02: no coins
        assertTrue(isVip())
        assertEquals("Subscription successful", ShadowToast.getTextOfLatestToast())
        assertTrue(dialogTexts().contains("Welcome to Pro"))
        settle(300)
        // After settling the balance is still 100, so row 0 adds no coins.
        assertEquals(100, coins())

        App.prefs.push("pref_is_vip", false)
        a.buy(null)                                // lifetime clears the grid's choice
        assertEquals(listOf(false, false, false), a.rows().map { it.isSelected })
        assertEquals("Purchase", a.text(R.id.btn_buy))
        // Lifetime adds 2000: 100 + 2000 = 2100.
        waitUntil { coins() == 2100 }
        assertTrue(isVip())
        assertTrue(dialogTexts().contains("Welcome to Pro"))
    }

    @Test
    fun unpaidBuyShowsTheErrorAndStoresNoVip() {
        val a = vip()
        // Without payWithTestStore the buy is not paid: an error toast, no VIP, no dialog, and no
        // coins even after settling.
        a.buy(1)
        assertEquals("purchase not paid", ShadowToast.getTextOfLatestToast())
        assertFalse(isVip())
        assertFalse(a.findViewById<View>(R.id.vip_animation_view).isShown)
        assertTrue(dialogTexts().isEmpty())
        settle(300)
        assertEquals(0, coins())
    }

    @Test
    fun restoreStoresVipOnlyWithAnEntitlement() {
        val a = vip()
        // Restore before any purchase finds nothing and stores no VIP.
        tap(a.findViewById(R.id.tv_restore))
        assertFalse(isVip())
        assertTrue(dialogTexts().isEmpty())

        payWithTestStore()
        a.buy(0)
        App.prefs.push("pref_is_vip", false)       // e.g. the app's data was cleared
        // After buy(0), restore finds the entitlement, sets VIP and shows the restored message.
        tap(a.findViewById(R.id.tv_restore))
        assertTrue(isVip())
        assertTrue(dialogTexts().contains(a.getString(R.string.str_core_restored_msg)))
    }

    @Test
    fun offeringsFailingShowNoNetwork() {
        // A store with available = false makes loading the offerings fail.
        Purchases.store = object : BillingStore {
            override val available = false
            override fun pay(product: StoreProduct) = true
        }
        val a = fromSettings(R.id.tv_set_vip)
        settle(300)
        // The no-network text is on screen, and both the lifetime block and the loading animation
        // are hidden.
        assertTrue(a.texts().contains(a.getString(R.string.str_dlg_no_network)))
        assertFalse(a.findViewById<View>(R.id.ll_lifetime).isShown)
        assertFalse(a.findViewById<View>(R.id.vip_animation_view).isShown)
    }

    @Test
    fun eventScreenShowsTheWeekAndJoinsDiscord() {
        val a = fromSettings(R.id.tv_set_gift)
        assertTrue(a is GiftActivity)
        // The loading dialog shown while the event config loads; the test waits for it to close.
        val loading = ShadowDialog.getLatestDialog()
        waitUntil { !loading.isShowing }
        // The week's dates, the theme and the rewards for places 1 to 4, as read from the backend
        // config.
        assertEquals(listOf("06/02 - 06/08", "Animals in motion", "2000 coins", "1000 coins", "500 coins", "100 coins"),
            listOf(R.id.tv_from_to, R.id.tv_theme_name, R.id.tv_num_1_reward, R.id.tv_num_2_reward, R.id.tv_num_3_reward,
                R.id.tv_num_4_reward).map { a.text(it) })
        tap(a.findViewById(R.id.btn_join))
        // Join starts an ACTION_VIEW intent for str_discord_url.
        val join = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, join.action)
        assertEquals(a.getString(R.string.str_discord_url), join.dataString)
        tap(a.findViewById(R.id.gift_iv_close))
        assertTrue(a.isFinishing)
    }

    @Test
    fun eventConfigFailingClosesTheLoadingAndKeepsTheFields() {
        // Replaces the event config with text that is not JSON. The loading dialog must still
        // close, and the fields keep their lb_dash text.
        BackendServer.dataOverrides["participate_config.json"] = "not json"
        val a = fromSettings(R.id.tv_set_gift)
        val loading = ShadowDialog.getLatestDialog()
        waitUntil { !loading.isShowing }
        settle(300)
        assertEquals(a.getString(R.string.lb_dash), a.text(R.id.tv_theme_name))
        assertEquals(a.getString(R.string.lb_dash), a.text(R.id.tv_num_1_reward))
    }
}
