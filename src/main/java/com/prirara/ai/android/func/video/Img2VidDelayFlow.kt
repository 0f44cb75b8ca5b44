package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Обёртка, дающая задержку [Img2VidDelayEach] на каждый элемент потока
 * при опросе img2video-задачи.
 */
internal object Img2VidDelayFlow : Function<Observable<Any>, ObservableSource<Int>> {
    /**
     * Each incoming item maps to one delayed item, so every repeat waits 15 seconds.
     */
    override fun apply(t: Observable<Any>): Observable<Int> = t.flatMap(Img2VidDelayEach)
}
