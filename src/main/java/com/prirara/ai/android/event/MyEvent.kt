package com.prirara.ai.android.event

import com.prirara.ai.android.db.MyVideoTextFinishModel

/**
 * EventBus payload; MainActivity.onEvent switches on m_name. coin is the user's coin balance
 * (update_coins), videoItem the video whose prompt is reused (use_video_prompt).
 */
class MyEvent(
    val m_name: String = "",
    val content: String? = null,
    val videoItem: MyVideoTextFinishModel? = null,
    val extra: Any? = null,
    val num: Int = 0,
    val totalNum: Int = 0,
    val from: Int = 0,
    val coin: Int = 0
)
