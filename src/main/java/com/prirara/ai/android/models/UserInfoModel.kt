package com.prirara.ai.android.models

/** The user's account: sent on Google sign-in and returned by the server. */
data class UserInfoModel(
    var user_icon_url: String? = "",
    var type: Int = 1,
    var user_id: String = "",
    var email: String = "",
    var emailCheck: Int = 1,
    var is_google_sign: Int = -1,
    var username: String = "",
    var language: String = "",
    var familyName: String = "",
    var givenName: String = "",
    var region: String = "",
    var user_name_temp: String = "",
    var user_icon_temp: String = "",
    var user_icon: Int = -1,
    var total_score: Int = 0,
    var user_token: String? = null
)
