package com.prirara.ai.android.inters

/** One callback for every result type: Boolean, CoinsModel?, FavImageModel?, a list... */
fun interface MyCallBack {
    fun accept(value: Any?)
}
