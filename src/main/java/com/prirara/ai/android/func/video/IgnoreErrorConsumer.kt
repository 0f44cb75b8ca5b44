package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.functions.Consumer

/**
 * Error consumer, который игнорирует ошибку.
 */
internal object IgnoreErrorConsumer : Consumer<Throwable> {
    /**
     * Handling the error here keeps RxJava from reporting it as unhandled.
     */
    override fun accept(t: Throwable) {
        // no-op
    }
}
