package com.prirara.ai.android.db

/**
 * A video-style task still running on the server. templateId = style type, actCost = coins
 * charged, viewCounts = time created (ms).
 */
class MyVideoDealingModel(
    var id: Long? = null,
    var userId: Long = 0,
    var imgUrl: String = "",
    var videoUrl: String = "",
    var materialId: String = "",
    var templateId: String = "",
    var vidTime: String = "",
    var status: String = "",
    var taskId: String = "",
    var videoId: String = "",
    var giftNo: String = "",
    var actCost: Int = 0,
    var viewCounts: Long = 0,
    var prompt: String = ""
)
