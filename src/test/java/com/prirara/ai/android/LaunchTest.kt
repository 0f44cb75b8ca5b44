package com.prirara.ai.android

import com.flyco.tablayout.CommonTabLayout
import com.prirara.ai.video.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun appStartsWithThreeTabs() {
        val controller = launchMain()
        settle()
        val tabs = controller.get().findViewById<CommonTabLayout>(R.id.tab_layout)
        assertEquals(3, tabs.tabCount)
        assertEquals(listOf("AI Video", "Video Style", "Mine"), (0 until 3).map { tabs.getTitleView(it).text.toString() })
        controller.pause().stop().destroy()
    }
}
