/*
 * Serves as a Compose DisposableEffect body: invoking it registers a default-network callback on
 * the application's ConnectivityManager, and the returned result unregisters that same callback on
 * dispose. Each onAvailable starts a new thread that pumps the Outbox only when the Outbox holds
 * entries.
 */
package com.dalvanix.jialian

import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import kotlinx.coroutines.runBlocking

/**
 * Subscribe to default-network availability so queued submissions get drained
 * as soon as connectivity returns, instead of waiting for the periodic loop's
 * next 15s tick.
 */
internal class NetworkCallbackEffect(private val activity: MainActivity) :
    (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        val ctx = activity.applicationContext
        val cm = try {
            ctx.getSystemService(ConnectivityManager::class.java)
        } catch (_: Exception) {
            null
        }
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // A separate thread is started so that runBlocking on the suspending pump doesn't
                // hold up the callback; any failure there is swallowed.
                Thread {
                    try {
                        if (Outbox.count(ctx) > 0) {
                            runBlocking { Outbox.pump(ctx) }
                        }
                    } catch (_: Exception) {}
                }.start()
            }
        }
        try {
            // If the lookup above failed, cm is null, so registration is skipped and dispose does
            // nothing.
            cm?.registerDefaultNetworkCallback(callback)
        } catch (_: Exception) {}
        return object : DisposableEffectResult {
            override fun dispose() {
                try {
                    cm?.unregisterNetworkCallback(callback)
                } catch (_: Exception) {}
            }
        }
    }
}
