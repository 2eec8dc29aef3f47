/*
 * Pushes the device location to the room every five seconds while the scope stays active. Before
 * each send it refreshes the shared fix state if that state is empty or more than 15 seconds old.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.runLiveSender(
    ctx: Context,
    me: MutableState<Location?>,
    sessionId: String,
    roomId: String
) {
    // Only the first send is labelled start, and the flag stays true through iterations with no
    // fix, so start goes out with the first fix there is.
    var first = true
    while (isActive) {
        val lastFix = me.value
        // Refresh the fix when it is missing or older than 15 seconds
        if (lastFix == null || System.currentTimeMillis() - lastFix.time > 15_000) {
            try {
                val fresh = Loc.current(ctx)
                if (fresh != null) me.value = fresh
            } catch (_: Exception) {
            }
        }
        val cur = me.value
        if (cur != null) {
            Log.w("rainlive", "send ${if (first) "start" else "update"} ${cur.latitude},${cur.longitude}")
            sendLiveLocation(sessionId, roomId, if (first) "start" else "update", cur)
            first = false
        }
        delay(5000)
    }
}
