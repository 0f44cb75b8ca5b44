package com.prirara.ai.android.models

/** Answer of saving a finished video to the user's gallery; only its arrival is used. */
class FavImageModel
