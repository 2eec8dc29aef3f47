/*
 * Stores the picked id and name into the shared open-room and name states, the same as
 * HomeScreenPickRoom does.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class HomeScreenPickRoomAlt(private val openRoom: MutableState<String?>, private val openName: MutableState<String>) : (String, String) -> Unit {
    override fun invoke(id: String, nm: String) { openRoom.value = id; openName.value = nm }
}
