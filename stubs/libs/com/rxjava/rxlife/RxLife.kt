// Stand-in for RxLife (not served): `Observable.life(owner)` disposes the subscription when the
// owner reaches ON_DESTROY. Events pass through on the thread they arrive on.
package com.rxjava.rxlife

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * This returns a plain Observable, so operators can still follow, whereas RxLife's own life
 * returns ObservableLife, which only offers subscribe.
 */
fun <T : Any> Observable<T>.life(owner: LifecycleOwner): Observable<T> {
    val up = this
    return object : Observable<T>() {
        override fun subscribeActual(observer: Observer<in T>) = up.subscribe(LifeObserver(observer, owner))
    }
}

private fun onMain(f: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) f() else Handler(Looper.getMainLooper()).post(f)
}

private class LifeObserver<T : Any>(private val down: Observer<in T>, private val owner: LifecycleOwner) :
    Observer<T>, Disposable, LifecycleEventObserver {
    private var up: Disposable? = null
    @Volatile private var done = false // disposed or terminated

    override fun onSubscribe(d: Disposable) {
        up = d
        down.onSubscribe(this)
        onMain {
            if (done) return@onMain
            if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED) dispose() else owner.lifecycle.addObserver(this)
        }
    }

    override fun onNext(t: T) { if (!done) down.onNext(t) }
    override fun onError(e: Throwable) { if (finish()) down.onError(e) }
    override fun onComplete() { if (finish()) down.onComplete() }

    override fun dispose() { if (finish()) up?.dispose() }
    override fun isDisposed() = done

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) dispose()
    }

    @Synchronized private fun finish(): Boolean {
        if (done) return false
        done = true
        onMain { owner.lifecycle.removeObserver(this) }
        return true
    }
}
