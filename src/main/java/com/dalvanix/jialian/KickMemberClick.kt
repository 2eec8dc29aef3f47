/*
 * Handles the kick button: it closes the kick menu, then launches the removal without waiting for
 * it.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点击踢人按钮：关菜单 + 移除。 */
internal fun kickMemberClick(
    scope: CoroutineScope,
    ctx: Context,
    roomId: String,
    userId: String,
    kickTarget: MutableState<String?>,
    members: MutableState<Map<String, String>>,
    myPL: MutableIntState
) {
    kickTarget.value = null
    // Any failure is reported inside removeMember, not here.
    scope.launch { removeMember(ctx, roomId, userId, scope, members, myPL) }
}
