/*
 * Sets the shared menu flag to false, closing the chat list dropdown.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ChatListMenuClose(
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
    }
}
