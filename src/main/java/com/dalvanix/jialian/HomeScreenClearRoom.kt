/*
 * When called, resets the shared open-room state to null.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class HomeScreenClearRoom(private val openRoom: MutableState<String?>) : () -> Unit {
    override fun invoke() { openRoom.value = null }
}
