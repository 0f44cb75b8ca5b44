/*
 * Turns a stream of signals into one where each signal reappears 15 seconds later.
 */
package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal object VidTextDelayFlow : Function<Observable<Any>, ObservableSource<*>> {
    /**
     * flatMap runs these delays concurrently, so they overlap when signals arrive less than 15
     * seconds apart.
     */
    override fun apply(item: Observable<Any>) =
        item.flatMap(VidTextDelayEach)

}
