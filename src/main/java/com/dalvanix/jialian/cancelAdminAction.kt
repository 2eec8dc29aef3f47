/*
 * Produces a click handler that cancels a member's admin role in a room; the handler only starts a
 * coroutine, and cancelAdminAndReload does the work.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.launch

/**
 * Calling the returned lambda launches the coroutine in scope and returns at once, so it can be a
 * plain UI callback.
 */
fun cancelAdminAction(scope: kotlinx.coroutines.CoroutineScope, ctx: android.content.Context, roomId: String, memberId: String, plVersion: androidx.compose.runtime.MutableIntState, memberInfo: androidx.compose.runtime.MutableState<String?>, members: androidx.compose.runtime.MutableState<Map<String, String>>, myPL: androidx.compose.runtime.MutableIntState): () -> Unit = {
    scope.launch { cancelAdminAndReload(ctx, roomId, memberId, plVersion, memberInfo, scope, members, myPL) }
}
