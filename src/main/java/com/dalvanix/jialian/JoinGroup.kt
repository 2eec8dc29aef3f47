package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun joinGroup(ctx: Context, scanned: Pair<String, String?>) {
    try {
        // A null scanned.second fails the cast here and ends up in the catch, shown as a failure toast.
        val ok = withContext(Dispatchers.IO) { Api.joinRoom(scanned.second as String) }
        Toast.makeText(ctx, if (ok) "已加入群聊" else "加入失败，可能不是群二维码", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) { Toast.makeText(ctx, "加入失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show() }
}
