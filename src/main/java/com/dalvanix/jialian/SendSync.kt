/*
 * Builds a listening-sync message from the player's position, play and loop flags and duration,
 * then posts it to a room as an m.room.message event. The JSON is built on the calling thread and
 * sent in a background coroutine.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readBooleanState(state: MutableState<Boolean>) = state.value

private fun writeBooleanState(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readStringState(state: MutableState<String>) = state.value

private fun readIntState(state: MutableState<Int>) = state.value

private fun writeIntState(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readFloatState(state: MutableState<Float>) = state.value

internal fun sendSync(body: String, url: String, roomId: String) {
    try {
        // The player is read once here, so the message shows its state at the call, not at the
        // send.
        val sync = JSONObject()
            .put("msgtype", "rain.listen")
            .put("kind", "sync")
            .put("body", body)
            .put("url", url)
            // position|playing|loop
            .put("geo", "${MusicPlayer.pos()}|${if (MusicPlayer.playing) 1 else 0}|${if (MusicPlayer.loop) 1 else 0}")
            .put("info", JSONObject().put("duration", MusicPlayer.durationMs))
        // sendSync returns before the send finishes, and a failed send is dropped silently.
        GlobalScope.launch(Dispatchers.IO) {
            try { Api.sendEvent(roomId, "m.room.message", sync) } catch (_: Exception) {}
        }
    } catch (_: Exception) {}
}
