package com.dalvanix.jialian

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 绑定 onClick 的小动作类：持有 (scope, onOpenRoom, friend, ctx)，invoke 即 launch 一次 openRoom。 */
internal class OpenFriendRoomAction(
    private val scope: CoroutineScope,
    private val onOpenRoom: (String, String) -> Unit,
    private val friend: Friend,
    private val ctx: Context,
) : (() -> Unit) {
    override fun invoke() {
        // Each click launches an independent coroutine in scope, which stops if scope is
        // cancelled.
        scope.launch { openRoom(friend, ctx, onOpenRoom) }
    }
}
