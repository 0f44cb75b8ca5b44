/*
 * Robolectric tests of the video style tab. They cover the style list, picking an mp4 through the
 * permission request and the document picker, the length spinner's cost, the cost dialog, coin
 * charges and refunds, cancelling from the notice dialog, and which style is stored with the
 * result. The private helpers run in a fixed order: styleTab opens the tab and waits for the list,
 * and pickVideo feeds a copy of the bundled vid2vid_02.mp4. generate confirms the cost dialog,
 * then notice or result waits for the task's dialog or for VideoResultActivity.
 * BackendServer.pollsToFinish, set before withMain, makes a task finish on the first poll (1) or
 * stay in progress (1000). Coins in App.prefs and DaoUtils rows are checked against that.
 */
package com.prirara.ai.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.flyco.tablayout.CommonTabLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.hjq.permissions.Permission
import com.prirara.ai.android.app.App
import com.prirara.ai.android.dialog.BaseDialog
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.video.VidTransferFragment
import com.prirara.ai.android.func.video.VideoResultActivity
import com.prirara.ai.android.utils.DaoUtils
import com.prirara.ai.android.views.MyJzvdStd
import com.prirara.ai.android.views.spinner.NiceSpinner
import com.prirara.ai.video.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.net.URL

/**
 * The three permissions the fragment is expected to ask for; pickVideo compares the request
 * against this list.
 */
private val media = arrayOf(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO, Permission.READ_MEDIA_AUDIO)

/**
 * Each test starts on a fresh backend, and the tests that generate call buyCoins first so the tab
 * opens with coins.
 */
@RunWith(RobolectricTestRunner::class)
class VideoStyleTest {
    @Before
    fun setUp() { Backend.fresh() }

    // Bytes of the bundled test clip; the tests expect the finished video's download to equal
    // these bytes exactly.
    private val clip = javaClass.getResource("/data/vid2vid_02.mp4")!!.readBytes()
    private fun coins() = App.prefs.pull("coins", 0)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    // single() fails if the fragment manager holds zero or more than one VidTransferFragment.
    private fun frag(main: MainActivity) = main.supportFragmentManager.fragments.filterIsInstance<VidTransferFragment>().single()
    // BaseDialogs still showing; an empty list means the task left no dialog of that kind open.
    private fun shown() = ShadowDialog.getShownDialogs().filter { it is BaseDialog && it.isShowing }
    // Rows for tasks the app has stored as still in progress.
    private fun dealing() = DaoUtils.queryAllMyVideoDealingData()

    /** Opens the video style tab from the bottom bar; its view once the style list is filled. */
    private fun styleTab(main: MainActivity): View {
        // The tab layout's first child holds the tab views, and index 1 among them is the style
        // tab.
        tap((main.findViewById<CommonTabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup).getChildAt(1))
        // Waits for at least three style rows, since the tests read rows 0 to 2 by child index.
        return frag(main).requireView().also { v -> waitUntil { v.findViewById<RecyclerView>(R.id.style_list).childCount >= 3 } }
    }

    /** Picks a copy of the tiny mp4 ([size] bytes if given), which the trim reads when [track]. */
    private fun pickVideo(main: MainActivity, tab: View, name: String = "clip.mp4", size: Long = 0, track: Boolean = size == 0L) {
        tap(tab.findViewById(R.id.ll_item))
        var pick = shadowOf(main).nextStartedActivityForResult
        // The first pick in a test hits the permission request instead of the picker. The branch
        // grants the permissions and replies with three zero results, Android's
        // PERMISSION_GRANTED, and then pops the picker request that follows.
        if (pick.intent.action != Intent.ACTION_OPEN_DOCUMENT) { // the media permission is asked first
            val ask = shadowOf(main).lastRequestedPermission
            assertEquals(media.toList(), ask.requestedPermissions.toList())
            shadowOf(main.application).grantPermissions(*media)
            main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, IntArray(3))
            pick = shadowOf(main).nextStartedActivityForResult
        }
        // The picker must be the document picker, limited to video types.
        assertEquals(listOf(Intent.ACTION_OPEN_DOCUMENT, "video/*"), listOf(pick.intent.action, pick.intent.type))
        val src = File(main.filesDir, name)
        // The track is registered for the path the app copies into, cacheDir/picked/name. It is
        // skipped once the source exists, because a second registration would add a second track,
        // and skipped when track is false, which leaves a file without a readable track
        // (broken.mp4).
        if (track && !src.exists()) ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(main.cacheDir, "picked/$name").path),
            MediaFormat.createVideoFormat("video/avc", 64, 64), clip) // once a path: each call adds a track
        src.writeBytes(clip)
        // setLength pads the copy to exactly size bytes, so an oversize file needs no real data.
        // Because track defaults to size == 0L, a sized pick gets no track.
        if (size > 0) RandomAccessFile(src, "rw").use { it.setLength(size) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(src)))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps generate and confirms the cost dialog. */
    private fun generate(tab: View) {
        tap(tab.findViewById(R.id.ll_bottom))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok))
    }

    /** Waits for VideoResultActivity and returns the URL it plays. */
    private fun result(main: MainActivity): String {
        var i: Intent? = null
        // nextStartedActivity pops one intent per call and returns null when none is left, so "?:
        // i" keeps the last one seen until it is VideoResultActivity.
        waitUntil(30000) { i = shadowOf(main).nextStartedActivity ?: i; i?.component?.className == VideoResultActivity::class.java.name }
        return i!!.getStringExtra("key_url")!!
    }

    /** The notice dialog once the task id has come (its close button shows). */
    private fun notice(): Dialog {
        // Per the helper's doc, the notice's close button becoming visible marks that the task id
        // has arrived.
        waitUntil(30000) { ShadowDialog.getLatestDialog().findViewById<View>(R.id.dlg_notice_btn)?.visibility == View.VISIBLE }
        return ShadowDialog.getLatestDialog()
    }

    // Calls a backend endpoint directly with the task id, outside the app, to read a task's result
    // or cancel it.
    private fun server(name: String, task: String) = URL("${Backend.url}/$name?task_id=$task").readText()

    @Test
    fun styleAPickedVideo() {
        // With pollsToFinish = 1 the task is done on its first poll, so the result screen starts.
        BackendServer.pollsToFinish = 1
        val bought = buyCoins()
        withMain { main ->
            val tab = styleTab(main)
            val rows = tab.findViewById<RecyclerView>(R.id.style_list)
            // Each row gives name, VIP icon shown, label shown and selected. Anime is selected by
            // default, Comic shows the label and Pixel shows the VIP icon.
            assertEquals(listOf(listOf("Anime", false, false, true), listOf("Comic", false, true, false), listOf("Pixel", true, false, false)),
                (0..2).map { rows.getChildAt(it) }.map { r -> listOf((r.findViewById<TextView>(R.id.tv_item_style)).text.toString(),
                    r.findViewById<View>(R.id.iv_vip).isShown, r.findViewById<View>(R.id.label_text).isShown, r.isSelected) })
            val go = tab.findViewById<View>(R.id.ll_bottom)
            assertFalse(go.isEnabled)
            pickVideo(main, tab)
            val player = tab.findViewById<MyJzvdStd>(R.id.jz_video)
            assertTrue(player.isShown && go.isEnabled)
            // The player plays the app's copy under cacheDir/picked, not the file in filesDir.
            assertEquals(File(main.cacheDir, "picked/clip.mp4").path, player.jzDataSource.currentUrl)
            tap(tab.findViewById(R.id.iv_input_close))
            // Closing the input hides the player and the close button and disables generate.
            assertFalse(player.isShown || go.isEnabled || tab.findViewById<View>(R.id.iv_input_close).isShown)

            pickVideo(main, tab)
            generate(tab)
            val url = result(main)
            assertTrue(URL(url).readBytes().contentEquals(clip))
            // At the default length the task costs 30 coins, and both the stored balance and
            // tv_coin drop by 30.
            assertEquals(listOf(bought - 30, "${bought - 30}"), listOf(coins(), tab.findViewById<TextView>(R.id.tv_coin).text.toString()))
            assertEquals(emptyList<Any>(), shown())
            val done = DaoUtils.queryAllMyVideoFinishData().single()
            // The finished row records modelType "1" for the default style and the same URL the
            // result screen got.
            assertEquals(listOf("1", url), listOf(done.modelType, done.videoUrl))
        }
    }

    @Test
    fun lengthSetsCostAndTooFewCoinsAskToBuy() {
        // 1000 polls keeps the task in progress for the whole test.
        BackendServer.pollsToFinish = 1000
        withMain { main ->
            val tab = styleTab(main)
            val spinner = tab.findViewById<NiceSpinner>(R.id.spinner_video_length)
            assertEquals(listOf("1s", "3s", "5s", "10s"), (0 until spinner.count).map { "${spinner.getItemAtPosition(it)}" })
            // Index 3 is "10s".
            spinner.setSelection(3)
            settle(200)
            pickVideo(main, tab)
            tap(tab.findViewById(R.id.ll_bottom))
            val cost = ShadowDialog.getLatestDialog()
            // At 10s the cost dialog shows 100 credits, with 200 as the origin cost.
            assertEquals(listOf("100 credits", "200 credits"), listOf(R.id.dlg_cost, R.id.dlg_origin_cost).map { "${cost.findViewById<TextView>(it).text}" })
            tap(cost.findViewById(R.id.dlg_ok))
            // With no coins bought yet, confirming opens a MaterialDialog instead of starting a
            // task.
            assertTrue(ShadowDialog.getLatestDialog().let { it is MaterialDialog && it.isShowing }) // too few coins
            ShadowDialog.getLatestDialog().dismiss()

            // Coins are bought while the main screen stays open, then generate is tried again.
            val bought = buyCoins()
            generate(tab)
            notice()
            assertEquals(bought - 100, coins())
            val row = dealing().single() // the task in progress
            // The in-progress row stores the fragment's task id, templateId "1", vidTime "10" and
            // actCost 100.
            assertEquals(listOf(frag(main).curTaskId, "1", "10", 100), listOf(row.taskId, row.templateId, row.vidTime, row.actCost))
        }
    }

    @Test
    fun oversizeVideoIsRefused() {
        BackendServer.pollsToFinish = 1
        buyCoins()
        withMain { main ->
            val tab = styleTab(main)
            // 50 × 1024 × 1024 + 1 = 52,428,801 bytes, one byte over 50 MiB.
            val big = 50L * 1024 * 1024 + 1
            pickVideo(main, tab, "big.mp4", big)
            // The refused pick shows str_upload_video_desc and leaves no player and no enabled
            // button.
            assertEquals(main.getString(R.string.str_upload_video_desc), toast())
            assertFalse(tab.findViewById<View>(R.id.ll_bottom).isEnabled || tab.findViewById<View>(R.id.jz_video).isShown)
            pickVideo(main, tab)
            // A good pick followed by a too-large one: the second is refused and the first is
            // kept.
            pickVideo(main, tab, "big.mp4", big)
            generate(tab)
            assertTrue(URL(result(main)).readBytes().contentEquals(clip)) // the kept video, not the refused one
        }
    }

    @Test
    fun closingTheNoticeCancelsTheTask() {
        BackendServer.pollsToFinish = 1000
        buyCoins()
        withMain { main ->
            val tab = styleTab(main)
            pickVideo(main, tab)
            generate(tab)
            val notice = notice()
            val task = frag(main).curTaskId
            tap(notice.findViewById(R.id.dlg_notice_btn))
            assertFalse(notice.isShowing)
            // The backend reports the task as FAILURE, which shows that closing the notice sent a
            // cancel.
            waitUntil { server("vid2vid_task_result", task).contains("FAILURE") }
            Thread.sleep(3500) // past the tab's next poll, which would take the cancel for a failure
            settle(300)
            // No failure toast appears for a task the user cancelled.
            assertFalse(toast() == main.getString(R.string.str_create_video_fail))
        }
    }

    @Test
    fun failedTaskOrTrimRefunds() {
        BackendServer.pollsToFinish = 1000
        val bought = buyCoins()
        withMain { main ->
            val tab = styleTab(main)
            pickVideo(main, tab)
            generate(tab)
            notice()
            assertEquals(bought - 30, coins())
            server("vid2vid_cancel", frag(main).curTaskId) // the renderer gives up
            // When the backend fails the task, the tab shows the failure toast and refunds the
            // full cost.
            waitUntil { toast() == main.getString(R.string.str_create_video_fail) }
            waitUntil { coins() == bought }
            settle(1000) // once: the Mine tab polls the task too
            // Coins are back to the bought amount, with no dialog open and no in-progress row
            // left.
            assertEquals(listOf(bought, emptyList<Any>(), emptyList<Any>()), listOf(coins(), shown(), dealing()))

            // broken.mp4 gets no track, so the trim fails.
            pickVideo(main, tab, "broken.mp4", track = false)
            // The toast is reset so that the earlier failure toast cannot satisfy the next wait.
            ShadowToast.reset()
            generate(tab)
            waitUntil { toast() == main.getString(R.string.str_create_video_fail) }
            waitUntil { coins() == bought }
            assertEquals(emptyList<Any>(), shown())
        }
    }

    @Test
    fun theFramedStyleIsTheOneSent() {
        BackendServer.pollsToFinish = 1
        buyCoins()
        withMain { main ->
            val tab = styleTab(main)
            val rows = tab.findViewById<RecyclerView>(R.id.style_list)
            // Tapping the third row selects it, and settle lets the selection redraw before the
            // check.
            tap(rows.getChildAt(2))
            settle(200)
            assertEquals(listOf(false, false, true), (0..2).map { rows.getChildAt(it).isSelected })
            pickVideo(main, tab)
            generate(tab)
            result(main)
            // The finished task was sent with the framed row's style, modelType "3".
            assertEquals("3", DaoUtils.queryAllMyVideoFinishData().single().modelType)
        }
    }
}
