package com.prirara.ai.android.db

/** A finished video-style video; id is the id of the MyVideoDealingModel it comes from. */
class MyVideoModel(
    var id: Long? = null,
    var prompt: String = "",
    var modelType: String = "",
    var videoUrl: String = "",
    var imgUrl: String = "",
    var date: Long = 0
)
