package com.prirara.ai.android.cons

/** One word of the NSFW word lists (nsfwList, nsfwList18). */
typealias NsfwBean = String
