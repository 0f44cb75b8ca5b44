/*
 * Supplies the delay that VidTextDelayFlow applies to every item it receives.
 */
package com.prirara.ai.android.func.video

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import java.util.concurrent.TimeUnit

// Waits 15 seconds before the next poll
internal object VidTextDelayEach : Function<Any, ObservableSource<Int>> {
    /**
     * Ignores its input, and the emitted 0 only marks that 15 seconds have passed.
     */
    override fun apply(it: Any) =
        Observable.just(0).delay(15, TimeUnit.SECONDS)

}
