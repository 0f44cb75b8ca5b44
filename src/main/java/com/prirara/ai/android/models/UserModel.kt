/*
 * Server answer wrapping the user's account; null when absent.
 */
package com.prirara.ai.android.models

data class UserModel(var data: UserInfoModel? = null)
