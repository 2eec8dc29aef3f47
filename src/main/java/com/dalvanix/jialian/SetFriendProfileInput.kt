/*
 * Writes the edited profile text into the shared input state on each invocation.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class SetFriendProfileInput(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        input.value = text
    }
}
