package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.abs

/** A fix counts as current for 45 seconds either side of now. */
private const val FIX_WINDOW_MS = 45_000L

suspend fun CoroutineScope.pollLiveLocations(
    roomId: String,
    peers: MutableState<List<LivePeer>>
) {
    // Survives across polls, so a peer stays listed until a stop event arrives or its last fix is
    // older than 45 seconds; later events overwrite earlier ones per sender.
    val byUser = LinkedHashMap<String, LivePeer>()
    while (isActive) {
        try {
            val msgs = Api.messages(roomId, 80)
            val now = System.currentTimeMillis()
            for (i in 0 until msgs.length()) {
                val e = msgs.optJSONObject(i) ?: continue
                if (e.optString("type") != "rain.live_location") continue
                val sender = e.optString("sender")
                if (sender == Api.userId) continue
                val c = e.optJSONObject("content") ?: continue
                // The content ts wins; origin_server_ts is the fallback, then 0, which the next
                // check drops.
                val ts = c.optLong("ts", e.optLong("origin_server_ts", 0L))
                // Ignore events older (or newer) than 45 seconds
                if (ts <= 0 || abs(now - ts) > FIX_WINDOW_MS) continue
                val action = c.optString("action", "update")
                if (action == "stop") {
                    byUser.remove(sender)
                    continue
                }
                // A blank name falls back to the localpart, e.g. "@ann:host" becomes "ann".
                val name = c.optString("name", "").ifBlank {
                    sender.substringBefore(":").removePrefix("@")
                }
                val lat = c.optDouble("lat", 0.0)
                val lng = c.optDouble("lng", 0.0)
                byUser[sender] = LivePeer(sender, name, lat, lng, ts)
            }
            byUser.values.removeAll { abs(now - it.ts) > FIX_WINDOW_MS }
            peers.value = byUser.values.toList()
        } catch (_: Exception) {
        }
        delay(2000)
    }
}
