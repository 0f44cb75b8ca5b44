/*
 * Tests the two video flows and the My Videos lists under the Mine tab. The AI video tab starts
 * tasks from a prompt; the video style tab starts them from a picked clip. Covered are in-progress
 * rows turning into finished ones, refunds on cancel or failure, prompt reuse, newest-first order,
 * and a poll lost to the network. BackendServer.pollsToFinish and resultEntries set how the
 * backend answers task polls, and the DaoUtils tables show which rows are in progress or finished.
 * Most tests close the activity and start a new one, so only what was stored or held by the
 * backend carries over.
 */
package com.prirara.ai.android

import android.app.Activity
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.BackendServer
import com.google.gson.JsonParser
import com.hjq.permissions.Permission
import com.prirara.ai.android.app.App
import com.prirara.ai.android.cons.deleteMineImageServerUrl
import com.prirara.ai.android.db.*
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.video.*
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.video.android.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.ServerSocket
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1100dp")
class MyVideosTest {
    @Before
    fun setUp() {
        Backend.fresh()
    }

    private val app get() = RuntimeEnvironment.getApplication()
    private val empty = "No videos yet"
    private val making = "generating…"
    /**
     * The stored balance, 0 when nothing is stored yet.
     */
    private fun coins() = App.prefs.pull("coins", 0)
    /**
     * Depth first, each fragment before its children, so fragments nested in pager tabs are found
     * too.
     */
    private fun all(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    private inline fun <reified T : Fragment> MainActivity.view(id: Int) =
        all(supportFragmentManager).first { it is T }.requireView().findViewById<View>(id)
    /** Shows main tab [i] (2 = Mine) and, there, sub-tab [sub] (0 AI video, 1 video style). */
    private fun MainActivity.page(i: Int, sub: Int = -1) {
        findViewById<ViewPager>(R.id.view_pager).setCurrentItem(i, false)
        // The default -1 leaves the sub-tab as it is.
        if (sub >= 0) findViewById<ViewPager>(R.id.home_view_pager).setCurrentItem(sub, false)
        settle(200)
    }
    private fun row(list: View): View {
        // Waits until position 0 is laid out; as the lists show newest first, that is the newest
        // row.
        waitUntil { (list as RecyclerView).layoutManager!!.findViewByPosition(0) != null }
        return (list as RecyclerView).layoutManager!!.findViewByPosition(0)!!
    }
    /**
     * Only the video style in-progress rows; AI video rows have their own table.
     */
    private fun dealing() = DaoUtils.queryAllMyVideoDealingData()
    private fun dialogView(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id)
    /**
     * Waits for the notice's button to be shown, then taps it.
     */
    private fun closeNotice() = waitUntil { dialogView(R.id.dlg_notice_btn)?.isShown == true }.also { tap(dialogView(R.id.dlg_notice_btn)) }

    /** Video style tab: picks a clip and confirms the cost. */
    private fun styleVideo(main: MainActivity) {
        main.page(1)
        // Granting the media permissions up front lets the tap go straight to the picker.
        shadowOf(app).grantPermissions(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO, Permission.READ_MEDIA_AUDIO)
        tap(main.view<VidTransferFragment>(R.id.ll_item))
        // A 64-byte file is enough: its content is never decoded.
        val clip = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(64)) }
        // Robolectric's MediaExtractor reads registered tracks only: one for the picked copy, to trim.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(app.cacheDir, "picked/clip.mp4").path),
            MediaFormat.createVideoFormat("video/avc", 64, 64), ByteArray(64))
        // Answers the picker's request with RESULT_OK and the clip's file URI, as a gallery would.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(clip)))
        tap(main.view<VidTransferFragment>(R.id.ll_bottom))
        // ll_bottom opens the cost dialog; dlg_ok confirms and spends the coins.
        tap(dialogView(R.id.dlg_ok))
        // Returns once the task's in-progress row is stored.
        waitUntil { dealing().isNotEmpty() }
    }

    /** AI video tab: generates from [prompt]; closing the notice leaves the task running. */
    private fun textVideo(main: MainActivity, prompt: String, closeNotice: Boolean = true) {
        main.page(0)
        (main.view<VidTextFragment>(R.id.et_prompt) as EditText).setText(prompt)
        tap(main.view<VidTextFragment>(R.id.ll_bottom))
        tap(dialogView(R.id.dlg_ok))
        // Without closing the notice, the notice dialog stays open over the tab.
        if (closeNotice) closeNotice()
    }

    @Test
    fun tasksShowAtOnceInProgressAndBecomeFinished() {
        val bought = buyCoins()
        // With 100 polls needed, the tasks stay in progress for the whole first start.
        BackendServer.pollsToFinish = 100
        withMain { main ->
            textVideo(main, "a red fox")
            styleVideo(main)
            main.page(2, 0)
            waitUntil { main.texts().containsAll(listOf(making, "a red fox")) }
            main.page(2, 1)
            waitUntil { making in main.texts() }
        }
        // Now a single poll finishes them, so the second start turns both rows into finished ones.
        BackendServer.pollsToFinish = 1
        withMain { main ->
            main.page(2, 1)
            waitUntil { DaoUtils.queryAllMyVideoFinishData().isNotEmpty() && DaoUtils.queryAllMyVideoTextFinishData().isNotEmpty() }
            settle()
            val done = DaoUtils.queryAllMyVideoFinishData().single()
            assertTrue(dealing().isEmpty())
            // In the style list, exactly one "1" is left and no "generating…" text.
            assertEquals(listOf("1"), main.texts().filter { it == making || it == "1" })
            tap(row(main.view<MyVideoFragment>(R.id.rv_finish)))
            val play = shadowOf(main).nextStartedActivity
            // Tapping the finished row plays it: VideoResultActivity with the stored video URL as
            // key_url.
            assertEquals(listOf(VideoResultActivity::class.java.name, done.videoUrl), listOf(play.component?.className, play.getStringExtra("key_url")))
            main.page(2, 0)
            assertTrue("a red fox" in main.texts() && making !in main.texts())
            // The style task costs 30 and the AI video task 40; e.g. 200 bought leaves 130.
            assertEquals(bought - 30 - 40, coins())
        }
    }

    @Test
    fun cancellingARowRemovesItAndRefundsItsCost() {
        val bought = buyCoins()
        BackendServer.pollsToFinish = 100
        withMain { main -> styleVideo(main) }
        // Checked between the two starts: the cost is charged when the task starts.
        assertEquals(bought - 30, coins())
        withMain { main ->
            main.page(2, 1)
            val list = main.view<MyVideoDealingFragment>(R.id.example_list)
            row(list).performLongClick(); settle(200)
            assertTrue("Cancel" in main.texts())
            // Leaving the sub-tab and coming back must hide the Cancel button again.
            main.page(2, 0); main.page(2, 1)
            assertFalse("Cancel" in main.texts())
            row(list).performLongClick(); settle(200)
            tap(row(list).findViewById(R.id.tv_item_cancel))
            // Cancel refunds the 30 and empties the list.
            waitUntil { coins() == bought && empty in main.texts() }
            assertTrue(dealing().isEmpty())
        }
    }

    @Test
    fun finishedAiVideoOffersItsPromptForReuse() {
        buyCoins()
        BackendServer.pollsToFinish = 1
        withMain { main ->
            textVideo(main, "a red fox", closeNotice = false)
            waitUntil { DaoUtils.queryAllMyVideoTextFinishData().isNotEmpty() }
            (main.view<VidTextFragment>(R.id.et_prompt) as EditText).setText("")
            main.page(2, 0)
            waitUntil { main.texts().containsAll(listOf("a red fox", "Use")) }
            tap(row(main.view<MyVideoTextFragment>(R.id.rv_finish)).findViewById(R.id.tv_item_use))
            // Use switches the main pager back to the AI video page.
            assertEquals(0, main.findViewById<ViewPager>(R.id.view_pager).currentItem)
            assertEquals("a red fox", (main.view<VidTextFragment>(R.id.et_prompt) as EditText).text.toString())
        }
    }

    @Test
    fun failedStyleTaskIsDroppedAndItsCostRefunded() {
        val bought = buyCoins()
        BackendServer.pollsToFinish = 100
        withMain { main ->
            styleVideo(main)
            val task = dealing().single().taskId
            closeNotice() // the tab's cancel: vid2vid_cancel
            // The backend must report the task as FAILURE before the next start polls it.
            waitUntil { URL("${Backend.url}/vid2vid_task_result?task_id=$task").readText().contains("FAILURE") }
            settle() // the list may have polled it already
        }
        withMain { main ->
            main.page(2, 1)
            waitUntil { coins() == bought && empty in main.texts() }
            settle()
            // Checked again after settling, so a second refund for the same task would show up
            // here.
            assertEquals(bought, coins())
            assertTrue(dealing().isEmpty())
        }
    }

    @Test
    fun rowsAlreadyFinishedAreDroppedFromTheInProgressLists() {
        // The finished row reuses style.id, pairing it with the in-progress row, as a completed
        // task does.
        val style = MyVideoDealingModel(taskId = "t1", templateId = "7", viewCounts = 5).also { DaoUtils.insertMyVideoDealingData(it) }
        DaoUtils.insertMyVideoFinishData(MyVideoModel(style.id, "", "7", "v.mp4", "i.png", 5))
        // Likewise for AI video: the finished row takes text.id.
        val text = MyVideoTextDealingModel(0, "a cat", "", "", "t2", "", "", 5).also { DaoUtils.insertMyVideoTextDealingData(it) }
        DaoUtils.insertMyVideoTextFinishData(MyVideoTextFinishModel(text.id, "a cat", "v.mp4", "i.png", 5))
        withMain { main ->
            main.page(2, 1)
            waitUntil { "7" in main.texts() }
            assertEquals(listOf("7"), main.texts().filter { it == "7" || it == making })
            main.page(2, 0)
            waitUntil { "a cat" in main.texts() }
            assertEquals(listOf("a cat"), main.texts().filter { it == "a cat" || it == making })
            // Paired in-progress rows are deleted from both tables, not just hidden.
            assertTrue(dealing().isEmpty() && DaoUtils.queryAllMyVideoTextDealingData().isEmpty())
        }
    }

    @Test
    fun withNoVideosEachSubTabShowsTheEmptyStateOnce() = withMain { main ->
        main.page(2, 0)
        // The count of 1 shows each sub-tab has its own empty text, and no more than one.
        assertEquals(1, main.texts().count { it == empty })
        main.page(2, 1)
        assertEquals(1, main.texts().count { it == empty })
    }

    @Test
    fun listsShowNewestFirst() {
        buyCoins()
        BackendServer.pollsToFinish = 100
        // The last value is inserted as 1, 3, 2; the lists must show three, two, one, so they sort
        // on it descending.
        listOf(1L to "one", 3L to "three", 2L to "two").forEach { (d, p) ->
            // A finished row has the id of its in-progress row: none here.
            DaoUtils.insertMyVideoFinishData(MyVideoModel(100 + d, p, "", "v.mp4", "i.png", d))
            DaoUtils.insertMyVideoTextFinishData(MyVideoTextFinishModel(100 + d, "f $p", "v.mp4", "i.png", d))
        }
        withMain { main ->
            textVideo(main, "older")
            textVideo(main, "newer")
            main.page(2, 0)
            waitUntil { "older" in main.texts() }
            // The "er" filter picks the two running AI video rows, and "f " the finished ones.
            // Running rows come first, newest first, then finished rows.
            assertEquals(listOf("newer", "older", "f three", "f two", "f one"), main.texts().filter { it.startsWith("f ") || it.endsWith("er") })
            main.page(2, 1)
            assertEquals(listOf("three", "two", "one"), main.texts().filter { it.matches(Regex("one|two|three")) })
        }
    }

    /** A video-style task on the backend with its in-progress row, as the tab leaves them. */
    private fun styleTask(made: Long): String {
        // Asks the backend for a new task id, so later polls for it get real answers.
        val id = JsonParser.parseString(URL("${Backend.url}/ri_task_id_new?prompt=x").readText()).asJsonObject["task_id"].asString
        // actCost 30 is what a refund gives back; made is the value the list sorts on.
        DaoUtils.insertMyVideoDealingData(MyVideoDealingModel(taskId = id, templateId = "7", actCost = 30, viewCounts = made))
        return id
    }

    @Test
    fun aPollLostOnTheNetworkKeepsTheTask_aOneEntryResultFinishesIt() {
        val task = styleTask(5)
        val url = Backend.url
        // The port is closed, so every poll in this start fails and the row must stay.
        System.setProperty("backend.url", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        withMain { main ->
            main.page(2, 1)
            settle()
            assertEquals(listOf(task), dealing().map { it.taskId })
        }
        System.setProperty("backend.url", url)
        BackendServer.pollsToFinish = 1
        // The result list has a single entry, which must be enough to finish the task with the
        // backend's result.mp4.
        BackendServer.resultEntries = 1
        withMain { main ->
            main.page(2, 1)
            waitUntil { DaoUtils.queryAllMyVideoFinishData().isNotEmpty() }
            settle()
            assertTrue(dealing().isEmpty())
            assertEquals("$url/media/result.mp4", DaoUtils.queryAllMyVideoFinishData().single().videoUrl)
        }
    }

    @Test
    fun aTaskFailingAfterACancelOrAReloadIsRefundedOnce() {
        val tasks = listOf(styleTask(5), styleTask(6))
        BackendServer.pollsToFinish = 100
        withMain { main ->
            main.page(2, 1)
            settle()
            val list = main.view<MyVideoDealingFragment>(R.id.example_list)
            row(list).performLongClick(); settle(200)
            tap(row(list).findViewById(R.id.tv_item_cancel)) // refunds it and reloads the list
            // The balance starts at 0: cancelling the first row refunds its 30 and leaves one row.
            waitUntil { coins() == 30 && dealing().size == 1 }
            // Both tasks are then failed on the backend, including the one already cancelled in
            // the app.
            tasks.forEach { URL("${Backend.url}/vid2vid_cancel?task_id=$it").readText() }
            waitUntil(25000) { dealing().isEmpty() } // the next poll, 15 s on, sees FAILURE
            settle(2000)
            // 60 is one refund per task; refunding the cancelled task again would give 90.
            assertEquals(60, coins())
        }
    }

    @Test
    fun deletingAPostTheServerDoesNotHoldAnswersFalse() = withMain { main ->
        var answer: Any? = null
        // "404" is a post the server does not have; the callback must answer false.
        deleteMineImageServerUrl(main, "404") { answer = it }
        waitUntil { answer != null }
        assertEquals(false, answer)
    }
}
