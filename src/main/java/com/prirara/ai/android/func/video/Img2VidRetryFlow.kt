package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Обработчик потока ошибок img2video: каждую ошибку пропускает через [Img2VidRetryOn504].
 */
internal object Img2VidRetryFlow : Function<Observable<Throwable>, ObservableSource<Int>> {
    /**
     * No retry cap: every 504 is retried, each after its own 15-second wait.
     */
    override fun apply(t: Observable<Throwable>): Observable<Int> =
        t.flatMap(Img2VidRetryOn504)
}
