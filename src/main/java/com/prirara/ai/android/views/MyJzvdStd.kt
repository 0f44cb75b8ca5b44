package com.prirara.ai.android.views

import android.content.Context
import android.util.AttributeSet
import cn.jzvd.JzvdStd

/** The app's JzvdStd player, declared in layouts. */
class MyJzvdStd : JzvdStd {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
}
