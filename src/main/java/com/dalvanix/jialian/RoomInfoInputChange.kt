/*
 * Text-change callback that writes each new string into the shared input state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class RoomInfoInputChange(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        setRoomInfoInput(input, text)
    }
}
