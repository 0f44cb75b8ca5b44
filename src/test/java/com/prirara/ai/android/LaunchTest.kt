/*
 * Launches the main screen under Robolectric and checks its three tab titles. It then checks that,
 * after the activity is recreated, a "use_video_prompt" event still switches the pager to page 0.
 * The same event must also fill the prompt of the single attached VidTextFragment with the event's
 * text.
 */
package com.prirara.ai.android

import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.CommonTabLayout
import com.prirara.ai.android.db.MyVideoTextFinishModel
import com.prirara.ai.android.event.MyEvent
import com.prirara.ai.android.func.video.VidTextFragment
import com.prirara.ai.video.android.R
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun appStartsWithThreeTabs() = withMain { main ->
        val tabs = main.findViewById<CommonTabLayout>(R.id.tab_layout)
        assertEquals(listOf("AI Video", "Video Style", "Mine"), (0 until tabs.tabCount).map { tabs.getTitleView(it).text.toString() })
    }

    @Test
    fun aRecreatedScreenStillServesItsTabs() {
        val controller = launchMain()
        try {
            settle()
            // recreate swaps in a new activity instance, so the activity is read from the
            // controller only after this call.
            controller.recreate()
            settle()
            val main = controller.get()
            val pager = main.findViewById<ViewPager>(R.id.view_pager)
            // Starting on page 2 makes the jump back to page 0 visible in the assertion.
            pager.setCurrentItem(2, false)
            EventBus.getDefault().post(MyEvent("use_video_prompt", videoItem = MyVideoTextFinishModel(1, "a red fox", "v.mp4", "i.png", 5)))
            settle(200)
            val shown = main.supportFragmentManager.fragments.filterIsInstance<VidTextFragment>().single()
            assertEquals(listOf(0, "a red fox"), listOf(pager.currentItem, shown.et_prompt?.text.toString()))
        } finally {
            // Runs even when an assertion fails, so the activity is torn down either way.
            controller.pause().stop().destroy()
            settle(200)
        }
    }
}
