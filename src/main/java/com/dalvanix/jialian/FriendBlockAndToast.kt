/*
 * Sets a friend's blocked flag on the server off the main thread and toasts the outcome;
 * exceptions thrown while showing a toast are swallowed.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun friendBlockAndToast(ctx: Context, blocked: Boolean, uid: String) {
    try {
        withContext(Dispatchers.IO) { friendBlockRequest(uid, blocked) }
    } catch (e: Exception) {
        // a failed request is shown, and nothing else changes
        try { Toast.makeText(ctx, e.message ?: "操作失败", Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
        return
    }
    try {
        // The message follows the requested state, not anything in the server reply.
        Toast.makeText(ctx, if (blocked) "已加入黑名单" else "已移出黑名单", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
    }
}
