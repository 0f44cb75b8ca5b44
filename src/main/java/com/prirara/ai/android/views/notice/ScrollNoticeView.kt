package com.prirara.ai.android.views.notice

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** One-line marquee that scrolls the notice messages without end. */
class ScrollNoticeView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        setSingleLine(true)
        ellipsize = TextUtils.TruncateAt.MARQUEE
        marqueeRepeatLimit = -1
    }

    fun start(list: ArrayList<String>) {
        text = list.joinToString("        ")
        // The marquee runs only while the view is selected (or focused).
        isSelected = true
    }
}
