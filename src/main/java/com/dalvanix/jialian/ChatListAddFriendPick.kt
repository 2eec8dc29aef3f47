/*
 * Closes the chat list menu, then opens the add-friend dialog, in that order.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ChatListAddFriendPick(
    private val menu: MutableState<Boolean>,
    private val showAddFriend: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        showAddFriend.value = true
    }
}
