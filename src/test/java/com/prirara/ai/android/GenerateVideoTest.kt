/*
 * Robolectric tests of text-to-video and image-to-video on MainActivity's AI tab. A prompt is
 * typed and the bottom button runs the network, prompt, NSFW and login checks in that order; then
 * the cost dialog charges credits, the task is polled on BackendServer and VideoResultActivity
 * opens with the video URL. BackendServer.pollsToFinish sets how many polls a task takes, so a
 * test can make it finish at once, finish after a lost poll or never finish. Balances are read
 * from preferences and from what each tab shows; one run costs 40 credits and a failure refunds
 * them.
 */
package com.prirara.ai.android

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.BackendServer
import com.afollestad.materialdialogs.*
import com.afollestad.materialdialogs.actions.getActionButton
import com.prirara.ai.android.app.App
import com.prirara.ai.android.dialog.MyCostCoinDialog
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.func.video.*
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.video.android.R
import okhttp3.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ServerSocket
import java.net.URL
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class GenerateVideoTest {
    @Before
    fun setUp() {
        Backend.fresh()
    }

    private fun coins() = App.prefs.pull("coins", 0)
    private fun dialog() = ShadowDialog.getLatestDialog()
    private fun toastIs(main: MainActivity, id: Int) = assertEquals(main.getString(id), ShadowToast.getTextOfLatestToast())
    private fun type(main: MainActivity, id: Int, text: String) = main.aiTab().findViewById<EditText>(id).setText(text)
    private fun generate(main: MainActivity) = tap(main.aiTab().findViewById(R.id.ll_bottom))
    /**
     * The task id lives on the first VidTextFragment among the main screen's fragments.
     */
    private fun taskId(main: MainActivity) = (main.supportFragmentManager.fragments.first { it is VidTextFragment } as VidTextFragment).curTaskId

    private fun confirmCost(notAgain: Boolean = false) {
        // Ticks "don't show again" before OK; the choice is saved as is_video_not_show.
        if (notAgain) dialog().findViewById<View>(R.id.dlg_not_show).performClick()
        tap((dialog() as MyCostCoinDialog).findViewById(R.id.dlg_ok))
    }

    private fun result(main: MainActivity): String? {
        var url: String? = null
        // nextStartedActivity removes each intent it returns, so other started activities are
        // skipped until VideoResultActivity appears with its key_url extra.
        waitUntil { shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == VideoResultActivity::class.java.name }
            ?.let { url = it.getStringExtra("key_url") } != null }
        return url
    }

    /** The balance the AI video, video style and Mine tabs show. */
    private fun shown(main: MainActivity) = main.supportFragmentManager.fragments.mapNotNull { f ->
        (f.view?.findViewById<TextView>(R.id.tv_coin) ?: f.view?.findViewById(R.id.coin_count))?.text?.toString()
    }

    /** Waits for the notice dialog's cancel button (the task exists) and the in-progress row. */
    private fun taskRunning(main: MainActivity): android.app.Dialog {
        // Needs both the dialog's cancel button and the dealing row, then checks that the single
        // in-progress row carries the fragment's current task id.
        waitUntil { dialog().findViewById<View>(R.id.dlg_notice_btn)?.visibility == View.VISIBLE }
        waitUntil { DaoUtils.queryAllMyVideoTextDealingData().isNotEmpty() }
        assertEquals(taskId(main), DaoUtils.queryAllMyVideoTextDealingData().single().taskId)
        return dialog()
    }

    @Test
    fun generateFromText() {
        val bought = buyCoins()
        withMain { main ->
            type(main, R.id.et_prompt, "a whale at dawn")
            generate(main)
            confirmCost()
            assertTrue(result(main)!!.endsWith("/media/result.mp4"))
            // One run charged 40 credits and all three tabs show the same new balance.
            assertEquals(List(3) { "${bought - 40}" }, shown(main))
            assertEquals(bought - 40, coins())
            val done = DaoUtils.queryAllMyVideoTextFinishData().single()
            assertEquals(listOf("a whale at dawn", true), listOf(done.prompt, done.videoUrl.endsWith("/media/result.mp4")))
            settle()
            // Once the result is shown, the in-progress row is gone and only the finished row
            // remains.
            assertTrue(DaoUtils.queryAllMyVideoTextDealingData().isEmpty())
        }
    }

    @Test
    fun aPollLostOnTheNetworkIsTriedAgain() {
        val bought = buyCoins()
        // Two polls are needed, so the task is still running when the backend address is changed.
        BackendServer.pollsToFinish = 2
        withMain { main ->
            type(main, R.id.et_prompt, "a whale at dawn")
            generate(main)
            confirmCost()
            taskRunning(main)
            val url = Backend.url
            // The port comes from a socket that use has already closed, so nothing listens there.
            System.setProperty("backend.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
            settle(4000) // a poll, 3 s on, fails on the network
            // With the address restored the retried poll succeeds, and the charge stays one 40,
            // with no refund and no second charge.
            System.setProperty("backend.url", url)
            assertTrue(result(main)!!.endsWith("/media/result.mp4"))
            assertEquals(bought - 40, coins())
        }
    }

    @Test
    fun generateFromImage() {
        val bought = buyCoins()
        withMain { main ->
            val tab = main.aiTab()
            tap(tab.findViewById(R.id.sc_use_img_2_vid))
            assertTrue(tab.findViewById<View>(R.id.ll_img2vid_layout).isShown)
            tap(tab.findViewById(R.id.ll_item))
            val ask = shadowOf(main).lastRequestedPermission
            // All three media permissions are asked for; the test grants them and answers as the
            // system would.
            assertEquals(mediaPermissions.toList(), ask.requestedPermissions.toList())
            shadowOf(main.application).grantPermissions(*mediaPermissions)
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
            // A file one byte over 10 MiB (10,485,761 bytes) is refused with a toast and the
            // generate button disabled.
            answerPicker(main) { it.writeBytes(ByteArray(10 * 1024 * 1024 + 1)) }
            toastIs(main, R.string.str_upload_video_desc)
            assertFalse(tab.findViewById<View>(R.id.ll_bottom).isEnabled)
            // A valid image then brings back the close button.
            pickImage(main)
            assertTrue(tab.findViewById<View>(R.id.iv_input_close).isShown)
            type(main, R.id.et_prompt_img2vid, "make it move")
            generate(main)
            confirmCost()
            result(main)
            assertEquals(bought - 40, coins())
            val done = DaoUtils.queryAllMyVideoTextFinishData().single()
            val uploaded = ImageIO.read(URL(done.imgUrl))
            // The uploaded image is read back from its URL: served under /files/ at 320 by 180
            // pixels.
            assertEquals(listOf(true, 320, 180), listOf(done.imgUrl.contains("/files/"), uploaded.width, uploaded.height))
        }
    }

    @Test
    fun checksRunInOrderUpToTheCostDialog() {
        // The text replacement needs this exact spacing in config.json; it turns the login
        // requirement on.
        BackendServer.dataOverrides["config.json"] = javaClass.getResource("/data/config.json")!!.readText()
            .replace("\"is_need_login_server\": 1001", "\"is_need_login_server\": 1002")
        withMain { main ->
            val cm = main.getSystemService(ConnectivityManager::class.java)
            val net = cm.activeNetworkInfo
            // Each step fixes the previous failure so the flow reaches the next check: network,
            // empty prompt, NSFW word, login.
            shadowOf(cm).setActiveNetworkInfo(null)
            generate(main)
            toastIs(main, R.string.str_no_network)
            shadowOf(cm).setActiveNetworkInfo(net)
            generate(main)
            toastIs(main, R.string.str_prompt_not_empty)
            type(main, R.id.et_prompt, "a nude statue")
            generate(main)
            toastIs(main, R.string.str_nsfw_tip)
            type(main, R.id.et_prompt, "a marble statue")
            generate(main)
            toastIs(main, R.string.str_please_login)
            // The login dialog's positive button starts sign-in; the answered address becomes the
            // stored email that LoginUtils reads.
            tap((dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE))
            answerSignIn(main, "ann@example.com")
            waitUntil { App.prefs.pull("email", "") == "ann@example.com" }
            settle()
            // The new account has 0 credits on every tab, so after the cost dialog a second dialog
            // appears whose positive button opens the coin market.
            assertEquals(List(3) { "0" }, shown(main))
            assertTrue(main.findViewById<View>(R.id.sign_out).isShown)
            generate(main)
            confirmCost()
            tap((dialog() as MaterialDialog).getActionButton(WhichButton.POSITIVE))
            assertEquals(CoinsMarketActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

            // Image mode has its own checks: an image is required first, and its prompt also goes
            // through the NSFW filter.
            tap(main.aiTab().findViewById(R.id.sc_use_img_2_vid))
            generate(main)
            toastIs(main, R.string.str_upload_your_image)
            pickImage(main)
            type(main, R.id.et_prompt_img2vid, "naked")
            generate(main)
            toastIs(main, R.string.str_nsfw_tip)
        }
    }

    @Test
    fun costDialogShowsBothPricesAndCanBeSkipped() {
        // Tasks finish on the first poll.
        BackendServer.pollsToFinish = 1
        val bought = buyCoins()
        withMain { main ->
            type(main, R.id.et_prompt, "a whale")
            generate(main)
            val d = dialog() as MyCostCoinDialog
            // Both the discounted cost, 40, and the original, 60, are shown.
            assertEquals("40 credits", d.findViewById<TextView>(R.id.dlg_cost).text.toString())
            assertEquals("60 credits", d.findViewById<TextView>(R.id.dlg_origin_cost).text.toString())
            // Cancel charges nothing.
            tap(d.findViewById(R.id.dlg_cancel))
            settle(300)
            assertEquals(bought, coins())
            generate(main)
            confirmCost(notAgain = true)
            result(main)
            // After "don't show again" the next generate skips the dialog and charges directly, so
            // two runs cost 80.
            assertTrue(App.prefs.pull("is_video_not_show", false))
            generate(main)
            assertFalse(dialog() is MyCostCoinDialog && dialog().isShowing)
            result(main)
            assertEquals(bought - 80, coins())
        }
    }

    @Test
    fun failureAndFailedUploadRefundWhatWasCharged() {
        // 1000 polls keeps the task running until it is cancelled on the server.
        BackendServer.pollsToFinish = 1000
        val bought = buyCoins()
        withMain { main ->
            type(main, R.id.et_prompt, "a whale")
            generate(main)
            confirmCost()
            val notice = taskRunning(main)
            assertEquals(bought - 40, coins())
            settle(1000) // past the My videos list's first poll of the row
            // Cancels the task on the server itself, so the app sees an outside failure: the
            // notice must close, a toast appear and the 40 come back.
            OkHttpClient().newCall(Request.Builder().url("${Backend.url}/vid2vid_cancel")
                .post(FormBody.Builder().add("task_id", taskId(main)).build()).build()).execute().close()
            waitUntil { !notice.isShowing }
            toastIs(main, R.string.str_create_video_fail)
            waitUntil { coins() == bought }
            assertEquals(List(3) { "$bought" }, shown(main))
            Thread.sleep(15000) // the My videos list polls the same task every 15 s
            settle()
            // The balance is still exactly bought, so the list's own poll of the failed task gives
            // no second refund.
            assertEquals(bought, coins())

            tap(main.aiTab().findViewById(R.id.sc_use_img_2_vid))
            pickImage(main)
            // Deletes the picked image's cached copy, so the upload fails after the charge; the
            // refund must still restore the balance and leave no in-progress row.
            File(main.cacheDir, "picked").deleteRecursively()
            // Cleared so waitUntil sees the new failure toast rather than the one from the first
            // task.
            ShadowToast.reset()
            generate(main)
            confirmCost()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            toastIs(main, R.string.str_create_video_fail)
            waitUntil { coins() == bought }
            assertTrue(DaoUtils.queryAllMyVideoTextDealingData().isEmpty())
        }
    }

    @Test
    fun cancelStopsPolling() {
        BackendServer.pollsToFinish = 1000
        val bought = buyCoins()
        withMain { main ->
            type(main, R.id.et_prompt, "a whale")
            generate(main)
            confirmCost()
            val notice = taskRunning(main)
            // Cancel closes the notice, stops polling and leaves the 40 credits charged.
            tap(notice.findViewById(R.id.dlg_notice_btn))
            assertFalse(notice.isShowing)
            // A poll would now finish the task, so no result screen shows that polling really
            // stopped.
            BackendServer.pollsToFinish = 1 // the next poll would succeed
            // Long enough for at least one 3 s poll to have fallen due.
            Thread.sleep(4000)
            settle(300)
            assertNull(shadowOf(main).nextStartedActivity?.takeIf { it.component?.className == VideoResultActivity::class.java.name })
            assertEquals(bought - 40, coins())
        }
    }
}
