package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun friendBlockAndToast(ctx: Context, blocked: Boolean, uid: String) {
    try {
        withContext(Dispatchers.IO) { friendBlockRequest(uid, blocked) }
    } catch (e: Exception) {
        // a failed request is ignored without feedback
        return
    }
    // Reached only after the request succeeded; toast errors are swallowed, so this never throws.
    try {
        Toast.makeText(ctx, if (blocked) "已加入黑名单" else "已移出黑名单", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
    }
}
