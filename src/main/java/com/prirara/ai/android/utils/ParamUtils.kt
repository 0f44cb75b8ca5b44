package com.prirara.ai.android.utils

import java.util.Locale

object ParamUtils {
    /** [time in ms, md5(time + salt) in lowercase hex]. */
    fun getTimeToken(): Array<String> {
        val time = System.currentTimeMillis().toString()
        return arrayOf(time, HexUtils.md5ToString("${time}YOUR_TOKEN_SALT").lowercase(Locale.getDefault()))
    }
}
