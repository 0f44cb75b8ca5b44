/*
 * Robolectric tests of the text-to-video tab in MainActivity. They cover the character counters,
 * the copy and clear buttons, the inspiration and tip actions, the showcase grid with its player
 * dialog, the 1000-character cut, and when the generate button is enabled. Each test starts from
 * Backend.fresh() and runs inside withMain. It finds views under aiTab() and drives them with
 * tap(), which moves the clock past the double-click guard and idles the main looper so posted
 * work runs. pickImage grants the media permissions and taps the image box; answerPicker then
 * answers the document picker first and the uCrop screen second.
 */
package com.prirara.ai.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jzvd.Jzvd
import com.prirara.ai.android.dialog.PromptTipDialog
import com.prirara.ai.android.dialog.VideoPlayerDialog
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.home.MainActivity
import com.prirara.ai.android.func.inapp.CoinsMarketActivity
import com.prirara.ai.android.func.video.VidTextFragment
import com.prirara.ai.video.android.R
import com.hjq.permissions.Permission
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The AI video tab's page (the pager keeps every page, so ids are looked up under this one). */
fun MainActivity.aiTab(): View = supportFragmentManager.fragments.first { it is VidTextFragment }.requireView()

/**
 * The three read-media permissions that pickImage grants before tapping, so that the next request
 * answerPicker pops is the document picker rather than a permission prompt.
 */
internal val mediaPermissions = arrayOf(Permission.READ_MEDIA_IMAGES, Permission.READ_MEDIA_VIDEO, Permission.READ_MEDIA_AUDIO)

/** Answers the picker with a small 320 x 240 PNG and hands the crop screen's result back ([beforeReturn] sees the crop). */
fun answerPicker(main: MainActivity, beforeReturn: (File) -> Unit = {}) {
    // ImageIO writes a real PNG file into the cache dir, so the Uri handed back points at an image
    // that the crop screen can decode.
    val png = File(main.cacheDir, "pick.png").also { ImageIO.write(BufferedImage(320, 240, 1), "png", it) }
    // nextStartedActivityForResult pops the pending request; the assert below fails if it is
    // anything but the document picker.
    val pick = shadowOf(main).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
    // Replying with the intent the app itself started routes the result to that request, as if the
    // user had chosen the file.
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    // Idling lets the app handle the pick and start uCrop, whose request is popped next.
    shadowOf(Looper.getMainLooper()).idle()
    val crop = shadowOf(main).nextStartedActivityForResult
    // Builds and sets up UCropActivity from the app's own crop intent; its shadow then holds the
    // result code and intent that the screen set.
    val screen = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, crop.intent).setup().get())
    // UCrop.getOutput reads the output Uri from that result; beforeReturn gets the cropped file
    // before the app does, and the !! fail the test when no output was set.
    beforeReturn(File(UCrop.getOutput(screen.resultIntent)!!.path!!))
    // Hands uCrop's own code and intent back to the app, then idles so the cropped image is
    // applied.
    shadowOf(main).receiveResult(crop.intent, screen.resultCode, screen.resultIntent)
    shadowOf(Looper.getMainLooper()).idle()
}

/** Picks a PNG in the image box, the media permissions granted beforehand. */
fun pickImage(main: MainActivity) {
    // With the grant in place, tapping ll_item opens the picker directly.
    shadowOf(main.application).grantPermissions(*mediaPermissions)
    tap(main.aiTab().findViewById(R.id.ll_item))
    answerPicker(main)
}

/**
 * Each test builds its own MainActivity through withMain, after setUp has reset the backend.
 */
@RunWith(RobolectricTestRunner::class)
class PromptToolsTest {
    @Before
    fun setUp() {
        // Besides restarting the backend, fresh() resets BtnUtils' lastClick and sets
        // pollsToFinish to 3 and resultEntries to 2.
        Backend.fresh()
    }

    /**
     * Text of the first clip item, or null when nothing has been copied yet;
     * copyOfEmptyPromptWarns relies on that null.
     */
    private fun clip(main: MainActivity) =
        main.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Only the most recent toast's text, so each assert sees the latest message.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun promptToolsTipsAndCoins() {
        // buyCoins runs before the main screen starts, so the tab opens with the balance the
        // backend answered, which is returned here.
        val bought = buyCoins()
        withMain { main ->
            val tab = main.aiTab()
            val prompt = tab.findViewById<EditText>(R.id.et_prompt)
            val count = tab.findViewById<TextView>(R.id.tv_edit_num)
            val copy = tab.findViewById<View>(R.id.iv_copy)
            // The copy button stays hidden while the prompt is empty.
            assertEquals(View.GONE, copy.visibility)
            prompt.setText("a cat on a roof")
            // The counter shows length/1000: "a cat on a roof" has 15 characters, giving 15/1000.
            assertEquals("15/1000", count.text.toString())
            assertEquals(View.VISIBLE, copy.visibility)
            tap(copy)
            assertEquals("a cat on a roof", clip(main))
            assertEquals(main.getString(R.string.str_copied), toast())
            tap(tab.findViewById(R.id.iv_clear))
            assertEquals("", prompt.text.toString())
            assertEquals("0/1000", count.text.toString())
            assertEquals(View.GONE, copy.visibility)

            // Only a non-blank result is checked after the inspiration tip fills the prompt.
            tap(tab.findViewById(R.id.inspiration_tip))
            assertTrue(prompt.text.isNotBlank())
            // tv_t opens PromptTipDialog; it is dismissed so that it does not sit over the tab
            // during the taps that follow.
            tap(tab.findViewById(R.id.tv_t))
            assertTrue(ShadowDialog.getLatestDialog() is PromptTipDialog)
            ShadowDialog.getLatestDialog().dismiss()

            // The image-to-video switch shows a second prompt box with its own counter, copy and
            // clear views, and isShown confirms that the text box is hidden.
            tap(tab.findViewById(R.id.sc_use_img_2_vid))
            val imgPrompt = tab.findViewById<EditText>(R.id.et_prompt_img2vid)
            val imgCopy = tab.findViewById<View>(R.id.iv_copy_img2vid)
            assertTrue(imgPrompt.isShown && !prompt.isShown)
            imgPrompt.setText("make it move")
            // "make it move" is 12 characters, so the counter reads 12/1000.
            assertEquals("12/1000", tab.findViewById<TextView>(R.id.tv_edit_num_img2vid).text.toString())
            tap(imgCopy)
            assertEquals("make it move", clip(main))
            tap(tab.findViewById(R.id.iv_clear_img2vid))
            assertEquals("", imgPrompt.text.toString())
            assertEquals(View.GONE, imgCopy.visibility)

            val coin = tab.findViewById<TextView>(R.id.tv_coin)
            assertEquals(bought.toString(), coin.text.toString())
            // The assert directly after, with no looper idle, expects tv_coin to change during the
            // post itself.
            EventBus.getDefault().post(MyEvent(m_name = "update_coins", coin = 77))
            assertEquals("77", coin.text.toString())
            tap(tab.findViewById(R.id.ll_coins))
            // ll_coins starts the coin market, and nextStartedActivity pops that intent.
            assertEquals(CoinsMarketActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun showcaseGridAndPlayerDialog() = withMain { main ->
        val tab = main.aiTab()
        val prompt = tab.findViewById<EditText>(R.id.et_prompt)
        val grid = tab.findViewById<RecyclerView>(R.id.rv_show_vid)
        // The grid is filled from the backend in the background, so waitUntil idles and sleeps
        // until all six items are there.
        waitUntil { grid.adapter!!.itemCount == 6 }
        assertEquals(2, (grid.layoutManager as GridLayoutManager).spanCount)
        // findViewHolderForAdapterPosition returns a holder only for bound rows, so each !! needs
        // all six cells laid out.
        val cells = (0 until 6).map { grid.findViewHolderForAdapterPosition(it)!!.itemView }
        // Each picture, once loaded, is cut to its cell (the placeholder keeps its own size).
        waitUntil { cells.all { it.findViewById<ImageView>(R.id.iv_item_style).let { iv ->
            (iv.drawable as? BitmapDrawable)?.bitmap?.let { b -> b.width == iv.width && b.height == iv.height } == true } } }

        // The first cell opens VideoPlayerDialog with that item's prompt and a player URL ending
        // in /media/result.mp4.
        tap(cells[0])
        val dialog = ShadowDialog.getLatestDialog() as VideoPlayerDialog
        assertEquals("a blue whale gliding through a calm ocean at dawn", dialog.findViewById<TextView>(R.id.tv_prompt).text.toString())
        assertTrue(dialog.findViewById<Jzvd>(R.id.jz_video).jzDataSource.currentUrl.toString().endsWith("/media/result.mp4"))
        // Copy prompt both closes the dialog and puts the prompt on the clipboard with the copied
        // toast.
        tap(dialog.findViewById(R.id.tv_copy_prompt))
        assertFalse(dialog.isShowing)
        assertEquals("a blue whale gliding through a calm ocean at dawn", clip(main))
        assertEquals(main.getString(R.string.str_copied), toast())

        tap(cells[1])
        val second = ShadowDialog.getLatestDialog()
        // Use prompt closes the dialog and writes the second item's prompt into et_prompt.
        tap(second.findViewById(R.id.tv_use_prompt))
        assertFalse(second.isShowing)
        assertEquals("a red fox running across a snowy field", prompt.text.toString())

        // Tapping the title text inside the third cell, rather than the cell itself, is enough to
        // set the prompt.
        tap(cells[2].findViewById(R.id.tv_item_style))
        assertEquals("green northern lights over a mountain lake", prompt.text.toString())
    }

    @Test
    fun longTextIsCutAt1000InBothPrompts() = withMain { main ->
        val tab = main.aiTab()
        // The same checks run for both boxes, each EditText paired with its own counter.
        for ((field, counter) in listOf(R.id.et_prompt to R.id.tv_edit_num, R.id.et_prompt_img2vid to R.id.tv_edit_num_img2vid)) {
            val et = tab.findViewById<EditText>(field)
            et.setText("x".repeat(1000))
            assertEquals(1000, et.text.length)
            // 600 "a" plus 600 "b" is 1200 characters; only the first 1000 are kept, which is 600
            // "a" and 400 "b".
            et.setText("a".repeat(600) + "b".repeat(600))
            assertEquals("a".repeat(600) + "b".repeat(400), et.text.toString())
            // The cursor sits at 1000, the end of the kept text.
            assertEquals(1000, et.selectionEnd)
            assertEquals("1000/1000", tab.findViewById<TextView>(counter).text.toString())
        }
    }

    @Test
    fun copyOfEmptyPromptWarns() = withMain { main ->
        val tab = main.aiTab()
        // Three spaces count as empty, so copy shows str_prompt_not_empty instead of copying.
        tab.findViewById<EditText>(R.id.et_prompt).setText("   ")
        tap(tab.findViewById(R.id.iv_copy))
        assertEquals(main.getString(R.string.str_prompt_not_empty), toast())
        // The image prompt box is empty and gives the same warning, even though text mode is still
        // on.
        tap(tab.findViewById(R.id.iv_copy_img2vid))
        assertEquals(main.getString(R.string.str_prompt_not_empty), toast())
        // Neither tap reached the clipboard, so clip() still returns null.
        assertEquals(null, clip(main))
    }

    @Test
    fun generateEnabledByPromptInTextModeAndByImageInImageMode() = withMain { main ->
        val tab = main.aiTab()
        val button = tab.findViewById<View>(R.id.ll_bottom)
        val prompt = tab.findViewById<EditText>(R.id.et_prompt)
        assertFalse(button.isEnabled)
        // A prompt of blanks alone does not enable generate.
        prompt.setText("   ")
        assertFalse(button.isEnabled)
        prompt.setText("a dog")
        assertTrue(button.isEnabled)
        // In image mode, switching disables the button. Neither an image prompt ("jump") nor a new
        // text prompt ("a cat") enables it again.
        tap(tab.findViewById(R.id.sc_use_img_2_vid))
        assertFalse(button.isEnabled)
        tab.findViewById<EditText>(R.id.et_prompt_img2vid).setText("jump")
        prompt.setText("a cat")
        assertFalse(button.isEnabled)
        // Only a picked image enables generate, and clearing the image prompt afterwards leaves it
        // enabled.
        pickImage(main)
        assertTrue(button.isEnabled)
        tab.findViewById<EditText>(R.id.et_prompt_img2vid).setText("")
        assertTrue(button.isEnabled)
        // iv_input_close drops the image and disables the button. Switching back to text mode
        // enables it again, because "a cat" is still in et_prompt.
        tap(tab.findViewById(R.id.iv_input_close))
        assertFalse(button.isEnabled)
        tap(tab.findViewById(R.id.sc_use_img_2_vid))
        assertTrue(button.isEnabled)
    }
}
