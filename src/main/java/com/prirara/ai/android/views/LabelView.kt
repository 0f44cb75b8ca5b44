/*
 * Styles the text view in code at construction, so every layout use gets the same background,
 * white 10 sp text and padding.
 */
package com.prirara.ai.android.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/** Small white-on-orange label, e.g. "+10%" on a coin package. */
class LabelView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        setBackgroundResource(R.drawable.dlg_label_bg)
        setTextColor(ContextCompat.getColor(context, R.color.dlg_white))
        textSize = 10F
        // 6 dp of horizontal and 2 dp of vertical padding, converted to pixels for the screen
        // density.
        val h = DpUtils.dp2px(context, 6F)
        val v = DpUtils.dp2px(context, 2F)
        setPadding(h, v, h, v)
    }
}
