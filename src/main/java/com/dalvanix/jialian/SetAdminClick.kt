/*
 * Click handler for making a member admin: each invocation launches a coroutine in the given scope
 * that runs setAdminCoroutine with the stored room, member and shared Compose states, so the
 * handler itself returns at once.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SetAdminClick(
    private val scope: CoroutineScope,
    private val ctx: Context, private val roomId: String, private val memberId: String,
    private val plVersion: MutableIntState, private val memberInfo: MutableState<String?>,
    private val members: MutableState<Map<String, String>>, private val myPL: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            setAdminCoroutine(ctx, roomId, memberId, plVersion, memberInfo, scope, members, myPL)
        }
    }
}
