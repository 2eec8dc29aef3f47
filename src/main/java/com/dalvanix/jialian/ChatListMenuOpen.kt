/*
 * Opens the chat list dropdown by setting the shared menu flag true.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ChatListMenuOpen(
    private val menu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = true
    }
}
