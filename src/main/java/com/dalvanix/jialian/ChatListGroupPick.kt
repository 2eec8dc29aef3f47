/*
 * Closes the menu flag, then sets showGroup so the group chat dialog appears.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ChatListGroupPick(
    private val menu: MutableState<Boolean>,
    private val showGroup: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        showGroup.value = true
    }
}
