/*
 * Hides the friend request panel by setting showRequests to false when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

// 关闭好友申请面板
private class DismissRequests(private val showRequests: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showRequests.value = false }
}
