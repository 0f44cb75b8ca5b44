// Stand-in for EasyFloat (not served): the app never opens a float window, so dismiss has none to close.
package com.lzf.easyfloat

object EasyFloat {
    @JvmStatic fun dismiss() {}
}
