/*
 * Wraps a cancel callback as a Compose effect result that runs on dispose.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult

class LiveLocationDisposable(private val cancel: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        cancel()
    }
}
