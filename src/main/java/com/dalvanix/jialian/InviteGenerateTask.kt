/*
 * Requests a new invite code for myId on the IO dispatcher; on success it reloads the code list
 * into codes, otherwise it writes a message to tip, and busy is always cleared at the end.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class InviteGenerateTask(
    private val myId: String,
    private val tip: MutableState<String>,
    private val codes: MutableState<List<String>>,
    private val busy: MutableState<Boolean>
) {
    suspend fun execute() {
        try {
            val json = withContext(Dispatchers.IO) {
                api("/invite/create", JSONObject().put("id", myId))
            }
            val code = json.optString("code", "")
            // A missing or blank code counts as failure; the server's error text is shown if
            // present, else the fallback.
            if (code.isBlank()) {
                tip.value = json.optString("error", "生成失败")
            } else {
                inviteReload(myId, codes)
            }
        } catch (_: Exception) {
            tip.value = "网络错误"
        } finally {
            busy.value = false
        }
    }
}
