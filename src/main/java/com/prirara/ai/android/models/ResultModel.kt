package com.prirara.ai.android.models

/** Poll answer of a text/image-to-video task: on SUCCESS result = [video url, image url]. */
data class ResultModel(var status: String? = null, val result: List<Any>? = null)
