/*
 * Callback for a NiceSpinner selection with its position and row view.
 */
package com.prirara.ai.android.views.spinner

import android.view.View

interface OnSpinnerItemSelectedListener {
    fun onItemSelected(parent: NiceSpinner?, view: View?, position: Int, id: Long)
}
