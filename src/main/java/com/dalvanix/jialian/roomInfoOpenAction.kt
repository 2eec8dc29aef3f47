/*
 * Builds a handler that closes the member info, then opens a direct chat with that member.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.launch

fun roomInfoOpenAction(
    memberId: String,
    scope: kotlinx.coroutines.CoroutineScope,
    memberInfo: androidx.compose.runtime.MutableState<String?>,
    nm: String,
    onOpenChat: (roomId: String, name: String) -> Unit,
    ctx: android.content.Context
): () -> Unit = {
    memberInfo.value = null
    scope.launch {
        // memberId is used as the target, and nm is used as the chat name.
        openChatRoom(nm, onOpenChat, ctx, memberId)
    }
}
