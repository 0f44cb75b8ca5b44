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
    fun appStartsWithThreeTabs() = withMain { main ->
        val tabs = main.findViewById<CommonTabLayout>(R.id.tab_layout)
        assertEquals(listOf("AI Video", "Video Style", "Mine"), (0 until tabs.tabCount).map { tabs.getTitleView(it).text.toString() })
    }
}
