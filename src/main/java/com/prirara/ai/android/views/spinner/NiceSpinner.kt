/*
 * Wraps the platform item-selected callback so a listener receives the spinner itself, typed as
 * NiceSpinner, instead of a plain AdapterView parent.
 */
package com.prirara.ai.android.views.spinner

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import androidx.appcompat.widget.AppCompatSpinner

/** Spinner whose entries come from `android:entries` in the layout. */
class NiceSpinner(context: Context, attrs: AttributeSet?) : AppCompatSpinner(context, attrs) {

    fun setOnSpinnerItemSelectedListener(listener: OnSpinnerItemSelectedListener) {
        // Replaces any earlier listener, so only the one set last is called.
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                listener.onItemSelected(this@NiceSpinner, view, position, id)
            }

            // Nothing-selected events reach no listener.
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }
}
