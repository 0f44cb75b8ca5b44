package com.prirara.ai.android.models

/** Coin answer of the server: sms is the user's coin balance. */
data class CoinsModel(var sms: Int = -1)
