/*
 * Builds a centered vertical layout in code with an image above a secondary-colored caption. Each
 * public show call passes one drawable and one string to the private helper, which sets both views
 * together, so one call fully switches the empty state.
 */
package com.prirara.ai.android.views

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import com.prirara.ai.android.utils.DpUtils
import com.prirara.ai.video.android.R

/** Empty view of the lists: an image over a line of text, set by the show* calls. */
class DefaultView(context: Context) : LinearLayoutCompat(context) {
    private val ivDefault = AppCompatImageView(context)
    private val tvDefault = AppCompatTextView(context)

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // 24 dp of padding on all sides, converted for the screen density; the caption gets half
        // of it, 12 dp, as its top gap under the image.
        val padding = DpUtils.dp2px(context, 24F)
        setPadding(padding, padding, padding, padding)
        tvDefault.gravity = Gravity.CENTER
        tvDefault.textSize = 15F
        tvDefault.setTextColor(ContextCompat.getColor(context, R.color.dlg_text_secondary))
        tvDefault.setPadding(0, padding / 2, 0, 0)
        addView(ivDefault)
        addView(tvDefault)
    }

    fun showEmpty() = show(R.drawable.dlg_ic_empty, R.string.str_dlg_empty)

    fun showNoBuy() = show(R.drawable.dlg_ic_no_buy, R.string.str_dlg_no_buy)

    fun showNoNetwork() = show(R.drawable.dlg_ic_no_network, R.string.str_dlg_no_network)

    /**
     * Same picture as showEmpty, but with the default empty text.
     */
    fun showDefaultEmpty() = show(R.drawable.dlg_ic_empty, R.string.str_dlg_default_empty)

    private fun show(imgRes: Int, textRes: Int) {
        ivDefault.setImageResource(imgRes)
        tvDefault.setText(textRes)
    }
}
