package com.prirara.ai.android.views.refresh

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Frame around a list; it only keeps the refresh / load-more switches, no gesture uses them. */
class RefreshTopLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var enableRefresh = true
    private var enableLoadMore = true

    fun setEnableRefresh(enable: Boolean) {
        enableRefresh = enable
    }

    fun setEnableLoadMore(enable: Boolean) {
        enableLoadMore = enable
    }
}
