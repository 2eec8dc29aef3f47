/*
 * Sends a reply to a received hello. The trimmed draft is checked first, then the reply target is
 * cleared. Next, sendHelloReply runs on the IO dispatcher with the sender's "user" value. On
 * success it shows a toast and calls loadNearby with the shared states; any exception shows a
 * short failure toast carrying its message.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LocationScreenHelloReplyAction(
    private val ctx: Context,
    private val hello: JSONObject,
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val helloReplyTo: MutableState<JSONObject?>,
    private val items: MutableState<List<JSONObject>>,
    private val strangers: MutableState<List<JSONObject>>,
    private val updatedAt: MutableLongState,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        val s = text.value.trim()
        // A blank draft stops here with an error toast, and the reply target stays open so the
        // user can keep editing.
        if (s.isBlank()) {
            RainToast.error(ctx, "内容不能为空")
            return
        }
        val from = hello.optString("user")
        helloReplyTo.value = null
        scope.launch {
            try {
                withContext(Dispatchers.IO) { sendHelloReply(from, s) }
                RainToast.success(ctx, "已回复，可以加好友了")
                loadNearby(items, strangers, updatedAt, msg)
            } catch (e: Exception) {
                Toast.makeText(ctx, "回复失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show()
            }
        }
    }
}
