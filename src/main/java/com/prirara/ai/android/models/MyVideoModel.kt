package com.prirara.ai.android.models

/** Poll answer of a video-style task: on SUCCESS result = [history url, result url]. */
data class MyVideoModel(var status: String = "", var result: List<Any> = emptyList())
