/*
 * Robolectric tests of CoinsMarketActivity. Each test starts from Backend.fresh(), opens the
 * market either from the Mine tab's coins entry or directly, and takes an enabled buy button as
 * the sign that the packs loaded. They check the pack list, the tip text, the coin balance kept in
 * preferences and the toasts and dialogs after a buy or restore. A purchase succeeds only after
 * payWithTestStore(); without it the buy fails and adds nothing.
 */
package com.prirara.ai.android

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirara.ai.android.app.App
import com.prirara.ai.android.func.home.MineFragment
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.views.MyJzvdStd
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
import java.io.File

/** Issue 10: the coin market lists, buys and restores coin packs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CoinsMarketTest {
    /**
     * Kept so tearDown can close whichever activity a test opened; stays null in a test that never
     * calls open.
     */
    private var market: ActivityController<CoinsMarketActivity>? = null

    @Before fun setUp() {
        Backend.fresh()
    }

    /**
     * Runs the controller through pause, stop and destroy, then settle(200) lets queued
     * main-thread work run before the next test starts.
     */
    @After fun tearDown() { market?.pause()?.stop()?.destroy(); settle(200) }

    /** Opens the coin market as the program does and waits for its packs. */
    private fun open(intent: Intent? = null, loaded: Boolean = true): CoinsMarketActivity {
        market = Robolectric.buildActivity(CoinsMarketActivity::class.java, intent).setup()
        val a = market!!.get()
        // loaded = false skips this wait for cases where the packs never arrive and the button
        // stays disabled.
        if (loaded) waitUntil { a.findViewById<View>(R.id.btn_buy).isEnabled }
        nextTap(); settle(100)
        return a
    }

    /**
     * Only attached rows are counted; the 1400dp tall screen from Config lets all seven packs be
     * laid out, so index i is the i-th pack.
     */
    private fun CoinsMarketActivity.rows() = findViewById<RecyclerView>(R.id.vip_list).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun CoinsMarketActivity.tip() = findViewById<TextView>(R.id.tv_tip).text.toString()
    private fun coins() = App.prefs.pull("coins", 0)
    /**
     * Empty when no dialog was shown or the latest one has already been dismissed.
     */
    private fun dialogTexts() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { visibleTexts(it.window!!.decorView) }.orEmpty()

    @Test
    fun listAndBuyWithPaidBilling() = withMain { main ->
        tap(main.findViewById(R.id.ll_coins))
        // The market is built from the intent MainActivity started on the tap, so the test follows
        // the app's own navigation.
        val a = open(shadowOf(main).nextStartedActivity)
        // The preview video must exist as a file in the app's external files dir, and the player
        // must point at that path before the list checks.
        val preview = File(a.getExternalFilesDir(""), "AIVideo_vid2vid_02.mp4")
        waitUntil { a.findViewById<MyJzvdStd>(R.id.jz_video).jzDataSource?.currentUrl == preview.path }
        assertTrue(preview.length() > 0)
        val rows = a.rows()
        assertEquals(listOf("$0.99", "$1.99", "$4.99", "$9.99", "$19.99", "$39.99", "$99.99"), rows.map { it.text(R.id.tv_item_price) })
        assertEquals(listOf("500", "1000", "3000", "5000", "10000", "20000", "30000"), rows.map { it.text(R.id.tv_item_num) })
        // A label counts only while it is shown; a hidden label is recorded as empty text.
        assertEquals(listOf("", "", "+5%", "+10%", "+15%", "+20%", "Best value"),
            rows.map { if (it.findViewById<View>(R.id.lv_label).isShown) it.text(R.id.lv_label) else "" })
        // The preselected pack is row 5 ($39.99): 20000 credits plus its 20% bonus gives 24000.
        assertEquals("Get 24000 credits", a.tip())

        payWithTestStore()
        tap(a.findViewById(R.id.btn_buy))
        waitUntil { coins() == 24000 }
        assertEquals("Purchase successful", ShadowToast.getTextOfLatestToast())
        assertTrue(dialogTexts().contains("Credits added"))
        // Every fragment of MainActivity must show the new balance; MineFragment holds it in
        // coin_count, the others in tv_coin.
        val shown = main.supportFragmentManager.fragments.map {
            it.requireView().findViewById<TextView>(if (it is MineFragment) R.id.coin_count else R.id.tv_coin).text.toString()
        }
        assertEquals(listOf("24000", "24000", "24000"), shown)
    }

    @Test
    fun buyUnpaidFailsAndAddsNoCoins() {
        val a = open()
        tap(a.findViewById(R.id.btn_buy))
        // A fixed wait is used because a failed buy changes no balance that waitUntil could watch
        // for.
        settle(300)
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast())
        // Unlike a paid buy, no dialog at all is showing afterwards.
        assertTrue(dialogTexts().isEmpty())
        assertEquals(0, coins())
    }

    @Test
    fun restoreToastsOnlyWithCoinsEntitlement() {
        val a = open()
        tap(a.findViewById(R.id.tv_restore))
        // Before any purchase, restore shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount())

        payWithTestStore()
        tap(a.findViewById(R.id.btn_buy))
        waitUntil { coins() > 0 }
        tap(a.findViewById(R.id.tv_restore))
        // After one paid purchase, restore shows its message, so the toast depends on what that
        // purchase granted.
        assertEquals(a.getString(R.string.str_vip_restore_desc), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun offeringsFailingShowNoBuyAndKeepBuyDisabled() {
        // The store reports itself unavailable while pay would still succeed, so the failure comes
        // from availability alone.
        Purchases.store = object : BillingStore {
            override val available = false
            override fun pay(product: StoreProduct) = true
        }
        val a = open(loaded = false)
        // Without packs the empty view shows its no-buy text, the buy button stays disabled and
        // the tip is hidden.
        assertTrue(a.texts().contains(a.getString(R.string.str_dlg_no_buy)))
        assertFalse(a.findViewById<View>(R.id.btn_buy).isEnabled)
        assertFalse(a.findViewById<View>(R.id.tv_tip).isShown)
    }

    @Test
    fun tipFollowsTheSelectedPackAlone() {
        val a = open()
        // Selection is single: exactly one row is selected, row 5 at the start.
        assertEquals(listOf(5), a.rows().indices.filter { a.rows()[it].isSelected })
        // Row 2 gives 3000 plus 5% = 3150; row 0 has no bonus, so 500.
        for ((row, tip) in listOf(2 to "Get 3150 credits", 0 to "Get 500 credits")) {
            tap(a.rows()[row])
            assertEquals(listOf(row), a.rows().indices.filter { a.rows()[it].isSelected })
            assertEquals(tip, a.tip())
        }
    }

    @Test
    fun creditsThePackAtEachPosition() {
        val a = open()
        payWithTestStore()
        var total = 0
        for ((i, credits) in listOf(500, 1000, 3150, 5500, 11500, 24000, 38000).withIndex()) {
            val row = a.rows()[i]
            // The pack shows what it credits: its amount plus its bonus.
            assertEquals(credits, row.text(R.id.tv_item_num).toInt() + (Regex("\\d+").find(row.text(R.id.tv_pro_tip))?.value?.toInt() ?: 0))
            tap(row)
            tap(a.findViewById(R.id.btn_buy))
            total += credits
            // Each buy adds on top of the last, so after the seventh the balance is the sum of all
            // packs, 83650.
            waitUntil { coins() == total }
        }
    }
}
