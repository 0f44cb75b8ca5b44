package com.prirara.ai.android.models

/** A video style or a sample video; vip and is_new are 1002 when set. */
data class StyleModel(
    var vidUrl: String = "",
    var imgUrl: String = "",
    var prompt: String = "",
    var type_name: String = "",
    var vip: Int = 0,
    var type: Int = 0,
    private var is_new: Int = 0
) {
    fun isNew() = is_new
}
