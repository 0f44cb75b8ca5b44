// Stand-in for GradientTextView (not served): a plain text view (the app only looks it up).
package com.william.gradient

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs)
