/*
 * Robolectric tests of how the served config.json drives the app at start. config() edits the
 * shipped JSON and registers it as an override on BackendServer, withMain starts MainActivity
 * against it, and each test checks the global values from cons and the dialogs, toasts and views
 * that follow. Flags use 1002 for on and 1001 for off, as the assertions show
 * (is_need_login_server 1002 makes isNeedLoginServer true). setUp resets the backend and empties
 * both NSFW lists, so each test sees only the lists its own start loads.
 */
package com.prirara.ai.android

import android.net.ConnectivityManager
import android.os.Parcel
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.flyco.tablayout.CommonTabLayout
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.*
import com.prirara.ai.android.dialog.CloseDeveloperModelDialog
import com.prirara.ai.android.dialog.NotSupportDialog
import com.prirara.ai.android.models.ConfigModel
import com.prirara.ai.android.func.setting.SettingsActivity
import com.prirara.ai.android.utils.DataUtils
import com.prirara.ai.android.views.notice.ScrollNoticeView
import com.prirara.ai.video.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Before
    fun setUp() {
        Backend.fresh()
        // Emptied here so the start's fetch is the only thing that can fill them; the NSFW test
        // calls setUp() again midway for the same reset.
        nsfwList = arrayListOf()
        nsfwList18 = arrayListOf()
    }

    /** Serves config.json with [changes] over the shipped values. */
    private fun config(vararg changes: Pair<String, Any>) {
        val json = JsonParser.parseString(javaClass.getResource("/data/config.json")!!.readText()).asJsonObject
        // Numbers stay JSON numbers and every other value becomes a JSON string, so a Boolean
        // would be sent as "true" rather than true.
        changes.forEach { (k, v) -> if (v is Number) json.addProperty(k, v) else json.addProperty(k, v.toString()) }
        // Each call starts again from the shipped file and replaces the whole override, so changes
        // from an earlier config() call in the same test do not carry over.
        BackendServer.dataOverrides["config.json"] = json.toString()
    }

    private fun latestTexts(): List<String> = ShadowDialog.getLatestDialog()?.let { visibleTexts(it.window!!.decorView) }.orEmpty()

    @Test
    fun startAppliesConfigAndKeepsTabsAndPagesInStep() {
        // is_video_coin_discount is read back as the raw number 1001, while the 1002 values below
        // turn into true flags.
        config("cur_video_coin_count" to 75, "discount_video_coin_count" to 35, "is_video_coin_discount" to 1001,
            "lifetime_coins" to 3000, "is_need_login_server" to 1002, "is_open_nsfw" to 1002)
        withMain { main ->
            assertEquals(listOf(75, 35, 1001, 3000), listOf(curVideoCoinCount, discountVideoCoinCount, isVideoCoinDiscount, lifetimeCoins))
            assertTrue(isNeedLoginServer && isOpenNsfw)
            assertTrue(nsfwList.isNotEmpty() && nsfwList18.isNotEmpty())
            val consent = UserMessagingPlatform.getConsentInformation(main)
            // Under this test setup, start must leave the consent status at NOT_REQUIRED.
            assertEquals(ConsentInformation.ConsentStatus.NOT_REQUIRED, consent.consentStatus)
            assertTrue(main.texts().contains("Create AI videos from text, pictures and clips."))

            val tabs = main.findViewById<CommonTabLayout>(R.id.tab_layout)
            val pager = main.findViewById<ViewPager>(R.id.view_pager)
            // Child 0 of the tab layout is the strip of tab views and its third child is tab 2;
            // the tab drives the pager and the pager drives the tab, checked both ways.
            tap((tabs.getChildAt(0) as ViewGroup).getChildAt(2))
            assertEquals(2, pager.currentItem)
            pager.currentItem = 1
            settle(200)
            assertEquals(1, tabs.currentTab)
        }
    }

    @Test
    fun backOnceWarnsAndTwiceClosesEveryScreen() {
        val controller = launchMain()
        settle()
        val main = controller.get()
        // A second open screen; the double back must finish it along with main.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // The first back only toasts the exit hint and leaves main running; the second back, sent
        // straight after, finishes every open activity.
        main.dispatchKeyEvent(back)
        assertEquals(main.getString(R.string.str_exit_app), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        main.dispatchKeyEvent(back)
        assertTrue(main.isFinishing && settings.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun noNetworkAtStartWarnsAndGoesOn() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network the start still goes on: a toast, a "No network" dialog and all
        // three tabs.
        shadowOf(cm).setActiveNetworkInfo(null)
        withMain { main ->
            assertEquals(main.getString(R.string.str_no_network), ShadowToast.getTextOfLatestToast())
            assertTrue(ShadowDialog.getShownDialogs().any { visibleTexts(it.window!!.decorView).contains("No network") })
            assertEquals(3, main.findViewById<CommonTabLayout>(R.id.tab_layout).tabCount)
        }
    }

    @Test
    fun noticeShowsAndOpensOnlyWhenOn() {
        // With the notice on, the marquee shows msg, and tapping it opens a dialog whose first two
        // texts are the title and then msg.
        config("is_notice" to 1002, "title" to "Hello", "msg" to "Weekly event is on")
        withMain { main ->
            val notice = main.findViewById<ScrollNoticeView>(R.id.tv_m_notice)
            assertEquals(View.VISIBLE, notice.visibility)
            assertEquals("Weekly event is on", notice.text.toString())
            tap(notice)
            assertEquals(listOf("Hello", "Weekly event is on"), latestTexts().take(2))
        }
        // Off hides the notice entirely, GONE rather than INVISIBLE.
        config("is_notice" to 1001)
        withMain { main -> assertEquals(View.GONE, main.findViewById<View>(R.id.tv_m_notice).visibility) }
    }

    @Test
    fun updateDialogForcedOptionalOrAbsent() {
        // versionCode 9 brings up the update dialog while 1 does not; with is_force on the dialog
        // cannot be cancelled.
        config("isShowSub" to 1002, "versionCode" to 9, "is_force" to 1002)
        withMain { main ->
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(latestTexts().contains(main.getString(R.string.str_core_update_title)))
            assertFalse(shadowOf(dialog).isCancelable)
            tap(dialog.findViewById(com.afollestad.materialdialogs.R.id.md_button_positive))
            // The positive button opens the store page for the app and yet leaves the forced
            // dialog showing.
            assertEquals("market://details?id=com.prirara.ai.video.android", shadowOf(main).nextStartedActivity.dataString)
            assertTrue(dialog.isShowing)
        }
        // Without is_force the dialog is cancelable and the positive button closes it.
        config("isShowSub" to 1002, "versionCode" to 9, "is_force" to 1001)
        withMain {
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(shadowOf(dialog).isCancelable)
            tap(dialog.findViewById(com.afollestad.materialdialogs.R.id.md_button_positive))
            assertFalse(dialog.isShowing)
        }
        // Cleared so getLatestDialog reflects only the next start.
        ShadowDialog.reset()
        config("isShowSub" to 1002, "versionCode" to 1)
        withMain { assertNull(ShadowDialog.getLatestDialog()) }
    }

    @Test
    fun deviceChecksShowTheirDialogs() {
        // With this generic build fingerprint and is_check_gpu on, start shows the not-supported
        // toast and NotSupportDialog; with it off, no dialog.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:15/emu")
        config("is_check_gpu" to 1002)
        withMain { main ->
            assertEquals(main.getString(R.string.str_device_not_support), ShadowToast.getTextOfLatestToast())
            assertTrue(ShadowDialog.getLatestDialog() is NotSupportDialog)
        }
        ShadowDialog.reset()
        config("is_check_gpu" to 1001)
        withMain { assertNull(ShadowDialog.getLatestDialog()) }

        // Developer options reported as enabled, so the is_show_develop_model check has something
        // to warn about.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        config("is_show_develop_model" to 1002)
        withMain { assertTrue(ShadowDialog.getLatestDialog() is CloseDeveloperModelDialog) }
    }

    @Test
    fun nsfwFilterUsesFetchedListsElseTheBuiltInOnes() {
        // Fetched lists replace the built-in words: "zebra" matches case-insensitively and "nude"
        // no longer does.
        BackendServer.dataOverrides["nsfw_data.json"] = """{"items":["zebra"]}"""
        BackendServer.dataOverrides["nsfw_data_18.json"] = """{"items":["lion"]}"""
        withMain {
            assertTrue(DataUtils.isContainNSFW("A ZEBRA at noon"))
            assertFalse(DataUtils.isContainNSFW("a nude model"))
            assertTrue(DataUtils.isContainNSFW("a zebra in a sundress"))
            // With is_18_years set, the 18 list is used instead: "lion" matches and "zebra" no
            // longer does.
            App.prefs.push("is_18_years", true)
            assertTrue(DataUtils.isContainNSFW("a lion in a sundress"))
            assertFalse(DataUtils.isContainNSFW("a zebra"))
        }
        setUp()
        App.prefs.push("is_18_years", false)
        // Unparseable lists leave the built-in words in force for both age settings.
        BackendServer.dataOverrides["nsfw_data.json"] = "not json"
        BackendServer.dataOverrides["nsfw_data_18.json"] = "not json"
        withMain {
            assertTrue(DataUtils.isContainNSFW("Doggy style"))
            assertFalse(DataUtils.isContainNSFW("a cat in a sundress"))
            App.prefs.push("is_18_years", true)
            assertTrue(DataUtils.isContainNSFW("missionary in a sundress"))
        }
        // With is_open_nsfw off, no prompt is flagged at all.
        config("is_open_nsfw" to 1001)
        withMain { assertFalse(DataUtils.isContainNSFW("nude")) }
    }

    @Test
    fun reconnectChecksTheVersionAgain() = withMain { main ->
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        config("isShowSub" to 1002, "versionCode" to 9)
        val cm = main.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered network callback as a reconnect; the version check
        // then runs again against the changed config.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        waitUntil { latestTexts().contains(main.getString(R.string.str_core_update_title)) }
    }

    @Test
    fun configSurvivesAParcel() {
        // Fetches config.json over HTTP from Backend.url directly, without the app.
        val sent = Gson().fromJson(URL("${Backend.url}/config.json").readText(), ConfigModel::class.java)
        val parcel = Parcel.obtain()
        sent.writeToParcel(parcel, 0)
        // Reading must start at position 0 after writing; comparing Gson JSON of both objects
        // checks every field Gson writes.
        parcel.setDataPosition(0)
        assertEquals(Gson().toJson(sent), Gson().toJson(ConfigModel.CREATOR.createFromParcel(parcel)))
    }
}
