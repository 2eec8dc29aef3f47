/*
 * Accepts the friend request from who when invoked: it sends the accept off the main thread, then
 * tries to open a direct room; on success it clears msg and bumps tick, otherwise msg gets the
 * error.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 接受好友申请
internal class AcceptLauncher(
    private val scope: CoroutineScope,
    private val who: String,
    private val msg: MutableState<String>,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The id is userId cut at its first colon with a leading @ removed, e.g.
                    // "@amy:h" gives "amy".
                    val acceptBody = JSONObject()
                        .put("id", (Api.userId ?: "").substringBefore(":").removePrefix("@"))
                        .put("from", who)
                    Api.social("/friend/accept", acceptBody)
                }
                // 通知联系人列表刷新
                Api.FriendBus.bump()
                // 接受后建私聊并记下房间名，失败不影响后续
                try {
                    val rid = withContext(Dispatchers.IO) { Api.createDirect("@$who:${Api.host()}") }
                    Api.rememberRoomName(rid, who)
                } catch (e: Exception) {}
                msg.value = ""
                tick.intValue = tick.intValue + 1 // 触发刷新
            } catch (e: Exception) {
                // Only a failed accept lands here, because the room step swallows its own errors.
                msg.value = e.message ?: "接受失败"
            }
        }
    }
}
