package com.prirara.ai.android.views

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.textfield.TextInputEditText

/**
 * Holds a multi-line prompt inside a scroll view: a touch that starts on the edit text while
 * its text can scroll keeps the parent scroll view from taking the gesture.
 */
class MyEditTextLinearLayout(context: Context, attrs: AttributeSet?) : LinearLayoutCompat(context, attrs) {
    private var parentScrollview: NestedScrollView? = null
    private var editText: TextInputEditText? = null
    private val rect = Rect()

    fun setParentScrollview(scrollView: NestedScrollView?) {
        parentScrollview = scrollView
    }

    fun setEditText(editText: TextInputEditText) {
        this.editText = editText
    }

    // The parent resets the flag itself at the next ACTION_DOWN and after UP/CANCEL.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val et = editText
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && et != null &&
            et.getGlobalVisibleRect(rect) && rect.contains(ev.rawX.toInt(), ev.rawY.toInt()) &&
            (et.canScrollVertically(1) || et.canScrollVertically(-1))
        ) {
            parentScrollview?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(ev)
    }
}
