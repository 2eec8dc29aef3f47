/*
 * Callable object that copies each new text value into the shared input state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class FriendInputChange(private val inputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        inputState.value = text
    }
}
