package com.prirara.ai.android.models

/** Poll answer of a video-style task: on SUCCESS result = [video url, image url]. */
data class MyVideoModel(var status: String = "", var result: List<Any> = emptyList())
