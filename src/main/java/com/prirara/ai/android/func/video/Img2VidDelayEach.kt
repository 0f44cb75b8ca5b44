/*
 * Turns every upstream item, whatever its value, into one 0 emitted 15 seconds later, so flatMap
 * callers such as Img2VidDelayFlow space out repeated polls.
 */
package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

/**
 * 15 секунд задержки перед следующим опросом img2video-задачи.
 */
internal object Img2VidDelayEach : Function<Any, ObservableSource<Int>> {
    override fun apply(t: Any): ObservableSource<Int> {
        return Observable.just(0).delay(15, TimeUnit.SECONDS)
    }
}
