/*
 * Sends the friend request on the IO dispatcher and reports the result in a toast; sendingState is
 * reset in finally on every outcome, which reopens the click guard.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendFriendRequestTask(
    ctx: Context,
    myId: String,
    uid: String,
    helloState: MutableState<String>,
    showHelloState: MutableState<Boolean>,
    sendingState: MutableState<Boolean>
) {
    try {
        val r = withContext(Dispatchers.IO) { friendRequestSend(myId, uid, helloState) }
        // On ok the toast shows the sent text, otherwise the response's error field or a generic
        // failure text.
        Toast.makeText(ctx, if (r.optBoolean("ok")) "申请已发送" else r.optString("error", "发送失败"), Toast.LENGTH_SHORT).show()
        // Only a successful send closes the hello input, so the text stays editable for a retry
        // after a rejection.
        if (r.optBoolean("ok")) showHelloState.value = false
    } catch (e: Exception) {
        // A null or blank exception message falls back to the network error text.
        Toast.makeText(ctx, e.message?.takeIf { it.isNotBlank() } ?: "网络错误", Toast.LENGTH_SHORT).show()
    } finally { sendingState.value = false }
}
