/*
 * Sends a hello on Dispatchers.IO, then shows a success toast and reloads nearby lists; any
 * Exception shows one short failure toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendHelloAndReload(
    ctx: Context,
    to: String,
    text: String,
    items: MutableState<List<JSONObject>>,
    strangers: MutableState<List<JSONObject>>,
    updatedAt: MutableLongState,
    msg: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) {
            sendHello(to, text)
        }
        RainToast.success(ctx, "已打招呼，等待对方回复")
        // Runs only after a successful send; if it throws, the catch below handles it too.
        loadNearby(items, strangers, updatedAt, msg)
    } catch (e: Exception) {
        Toast.makeText(ctx, "发送失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show()
    }
}
