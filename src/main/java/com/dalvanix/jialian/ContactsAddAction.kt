/*
 * Sends a friend request to the typed id, then tries to open a direct room with that id, and
 * reports the result through shared Compose state. If the request fails, the error message is
 * shown and the add dialog stays open. If only the room fails, the status text changes after the
 * request has succeeded.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ContactsAddAction(
    private val scope: CoroutineScope,
    private val addId: MutableState<String>,
    private val msg: MutableState<String>,
    private val showAdd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                val v = addId.value.trim().lowercase()
                withContext(Dispatchers.IO) {
                    // With no user id the sender is an empty string; otherwise only the part
                    // before the first colon is kept, minus a leading @.
                    val id = (Api.userId ?: "").substringBefore(":").removePrefix("@")
                    Api.social("/friend/request", JSONObject().put("from", id).put("to", v))
                }
                var dm = "会话已建立"
                try {
                    val dmRid = withContext(Dispatchers.IO) { Api.createDirect("@$v:${Api.host()}") }
                    Api.rememberRoomName(dmRid, v)
                } catch (ignored: Exception) {
                    // a failed direct room still reports the request as sent, and the room as failed
                    dm = "会话建立失败"
                }
                msg.value = "申请已发送，$dm"
                showAdd.value = false
            } catch (e: Exception) {
                msg.value = e.message ?: "发送失败"
            }
        }
    }
}
