package com.prirara.ai.android.utils

import com.prirara.ai.android.app.App

object LoginUtils {
    /** Signed in when a Google account's email is stored. */
    fun isUserLogin() = App.prefs.pull("email", "").isNotBlank()
}
