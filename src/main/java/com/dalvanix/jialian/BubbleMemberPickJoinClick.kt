/*
 * Handles choosing one member from the memberPick list. The list is cleared at once, then a
 * coroutine in scope runs joinMemberPick. That function opens a direct room with the member's user
 * id on the IO dispatcher and starts a voice call there.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BubbleMemberPickJoinClick(
    private val scope: CoroutineScope,
    private val memberPick: MutableState<List<Pair<String, String>>?>,
    private val context: Context,
    private val pair: Pair<String, String>
) : () -> Unit {
    override fun invoke() {
        memberPick.value = null
        scope.launch {
            joinMemberPick(context, pair)
        }
    }
}

/** 群里通话记录上选中一位成员 (用户 id, 名字)：在与其的私聊里发起语音通话 */
suspend fun joinMemberPick(context: Context, pair: Pair<String, String>) {
    // Any Exception from room creation or from starting the call ends in one error toast, with no
    // retry.
    try {
        val rid = withContext(Dispatchers.IO) { Api.createDirect(pair.first) }
        Call.start(context, rid, pair.second.ifBlank { "对方" }, false)
    } catch (_: Exception) { RainToast.error(context, "发起通话失败") }
}
