package com.prirara.ai.android.func.video

import java.util.function.Consumer

// Forwards the boolean result to the fragment's handler
class VidTextBoolConsumer(val fragment: VidTextFragment) : Consumer<Boolean?> {
    /**
     * A null value is passed to the handler unchanged, so the handler must accept null.
     */
    override fun accept(value: Boolean?) {
        VidTextFragment.handleResult(fragment, value)
    }
}
