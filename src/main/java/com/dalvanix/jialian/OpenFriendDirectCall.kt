package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 好友资料页发起通话：找到或建好私聊房间，再交给 Call.start（video=true 为视频） */
internal fun openFriendDirectCall(scope: CoroutineScope, uid: String, ctx: Context, remark: MutableState<String>, name: MutableState<String>, video: Boolean) {
    scope.launch {
        val rid = try { withContext(Dispatchers.IO) { DirectCallRidLookup(uid)() } } catch (e: Exception) { RainToast.error(ctx, "打开会话失败"); return@launch }
        Call.start(ctx, rid, remark.value.ifBlank { name.value }, isVideo = video)
    }
}
