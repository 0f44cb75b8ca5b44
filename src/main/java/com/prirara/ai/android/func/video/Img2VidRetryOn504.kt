/*
 * Classifies each error for a retry stream: an HTTP 504 yields one 0 after 15 seconds, which
 * allows a retry, and any other throwable is re-emitted as an error.
 */
package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import retrofit2.HttpException
import java.util.concurrent.TimeUnit

/**
 * Retry-стратегия для img2video: при 504 ждём 15 секунд и ретраим,
 * на остальных ошибках — пробрасываем.
 */
internal object Img2VidRetryOn504 : Function<Throwable, ObservableSource<Int>> {
    override fun apply(throwable: Throwable): ObservableSource<Int> {
        // A 500 or an IOException takes the error branch.
        return if (throwable is HttpException && throwable.code() == 504) {
            Observable.just(0).delay(15, TimeUnit.SECONDS)
        } else {
            Observable.error(throwable)
        }
    }
}
