/*
 * On dispose, turns live sharing off and posts a stop event for the session from a new thread, so
 * dispose does not wait on the network.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.json.JSONObject

class LiveLocationStopDisposable(
    private val sessionId: String,
    private val active: MutableState<Boolean>,
    private val roomId: String
) : DisposableEffectResult {
    override fun dispose() {
        // This is set first and outside the try, so it changes even if building or sending the
        // stop event fails.
        active.value = false
        try {
            val payload = JSONObject()
                .put("action", "stop")
                .put("session", sessionId)
                .put("ts", System.currentTimeMillis())
            Thread {
                try {
                    Api.sendEvent(roomId, "rain.live_location", payload)
                } catch (_: Exception) {
                }
            }.start()
        } catch (_: Exception) {
        }
    }
}
