/*
 * Prepares the room for who, then tries to record who as the name of its room id; run must be
 * called from a coroutine.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 准备房间后认领房间并记下名单，最后触发刷新
internal class RoomNameSync(private val who: String, private val tick: MutableIntState) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) { Api.prepareRoom(who) }

            // 取房间失败时仍然触发刷新
            try {
                val rid = withContext(Dispatchers.IO) { Api.roomIdFor(who) }
                Api.rememberRoomName(rid, who)
            } catch (e: Exception) {}

            // Reached even if the room id lookup failed, but not if preparing failed.
            tick.intValue = tick.intValue + 1
        } catch (e: Exception) {
            // 准备失败时不刷新
        }
    }
}
