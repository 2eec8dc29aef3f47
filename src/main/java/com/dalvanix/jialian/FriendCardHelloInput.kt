/*
 * Text-change callback that stores only the first 50 characters in hello.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class FriendCardHelloInput(
    private val hello: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        hello.value = value.take(50)
    }
}
