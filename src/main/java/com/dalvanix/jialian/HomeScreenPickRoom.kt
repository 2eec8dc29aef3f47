/*
 * Stores the picked room's id and name into two shared states, which are updated together on each
 * call.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class HomeScreenPickRoom(private val openRoom: MutableState<String?>, private val openName: MutableState<String>) : (String, String) -> Unit {
    override fun invoke(id: String, name: String) { openRoom.value = id; openName.value = name }
}
