/*
 * Callable that clears the editing state to the empty string, ending any edit.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class RoomInfoEditReset(private val editing: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setRoomInfoEditing(editing, "")
    }
}
