package com.dalvanix.jialian

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markLabelDone(ctx: Context, roomId: String, label: String) {
    try {
        // Runs on IO; any exception skips the success toast and shows failure.
        withContext(Dispatchers.IO) { TodoSendJob(roomId, label).run() }
        RainToast.success(ctx, "已标记完成")
    } catch (e: Exception) {
        RainToast.error(ctx, "标记失败")
    }
}
