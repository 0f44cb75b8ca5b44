package com.prirara.ai.android.db

/** A text/image-to-video task still running on the server; date = time created (ms). */
class MyVideoTextDealingModel(
    var userId: Long,
    var prompt: String,
    var imgUrl: String,
    var materialId: String,
    var taskId: String,
    var videoUrl: String,
    var resultUrl: String,
    var date: Long,
    var id: Long? = null
)
