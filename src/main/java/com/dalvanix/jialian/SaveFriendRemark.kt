/*
 * Sends the remark off the main thread and, only on success, updates the shown remark and shows a
 * toast.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveFriendRemark(
    remark: String,
    ctx: Context,
    uid: String,
    remarkState: MutableState<String>,
) {
    try {
        withContext(Dispatchers.IO) { friendRemarkRequest(uid, remark) }
    } catch (e: Exception) {
        // a failed request is ignored without feedback
        return
    }
    try {
        // Set only after the request returns, so the UI shows only remarks the server accepted.
        remarkState.value = remark
        RainToast.success(ctx, "已保存")
    } catch (e: Exception) {
    }
}
