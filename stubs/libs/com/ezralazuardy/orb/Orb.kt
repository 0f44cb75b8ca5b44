// Stand-in for Orb (not served): network connect/disconnect events from ConnectivityManager's
// default-network callback, delivered on the main thread until the activity is destroyed.
package com.ezralazuardy.orb

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

enum class OrbState { CONNECTED, DISCONNECTED }

data class OrbResponse(val state: OrbState)

class Orb private constructor(private val activity: ComponentActivity) {
    companion object {
        @JvmStatic fun with(activity: ComponentActivity) = Orb(activity)
    }

    fun observe(listener: (OrbResponse) -> Unit) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val main = Handler(Looper.getMainLooper())
        fun send(s: OrbState) = main.post {
            if (activity.lifecycle.currentState != Lifecycle.State.DESTROYED) listener(OrbResponse(s))
        }
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { send(OrbState.CONNECTED) }
            override fun onLost(network: Network) { send(OrbState.DISCONNECTED) }
        }
        cm.registerDefaultNetworkCallback(cb)
        activity.lifecycle.addObserver(LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_DESTROY) cm.unregisterNetworkCallback(cb)
        })
    }
}
