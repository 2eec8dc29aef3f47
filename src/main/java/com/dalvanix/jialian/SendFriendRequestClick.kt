/*
 * Starts a friend request send on the given scope, guarded by sendingState so repeated clicks do
 * nothing until the task clears it.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun sendFriendRequestClick(
    scope: CoroutineScope,
    sendingState: MutableState<Boolean>,
    ctx: Context,
    myId: String,
    uid: String,
    helloState: MutableState<String>,
    showHelloState: MutableState<Boolean>
) {
    if (sendingState.value) return
    // Set before launch, so a second tap that comes before the coroutine runs is already rejected.
    sendingState.value = true
    scope.launch { sendFriendRequestTask(ctx, myId, uid, helloState, showHelloState, sendingState) }
}
