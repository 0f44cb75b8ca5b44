package com.prirara.ai.android.db

/** A finished AI video; id is the id of the MyVideoTextDealingModel it comes from. */
class MyVideoTextFinishModel(
    var id: Long? = null,
    var prompt: String = "",
    var videoUrl: String = "",
    var imgUrl: String = "",
    var date: Long = 0
)
