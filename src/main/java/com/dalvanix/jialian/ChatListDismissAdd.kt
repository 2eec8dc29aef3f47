/*
 * Dismiss callback that hides the add UI by clearing showAdd.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ChatListDismissAdd(private val showAdd: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAdd.value = false
    }
}
