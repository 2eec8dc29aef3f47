/*
 * Starts a group chat from the picked ids, each turned into a full address on the API host.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class GroupChatCreateAction(
    private val onCreate: (List<String>, String) -> Unit,
    private val nameState: MutableState<String>,
    private val pickedState: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val name = nameState.value.ifBlank { "群聊" }
        // With picked {a, b} and host h, this passes ["@a:h", "@b:h"]; a blank name becomes the
        // default first.
        onCreate(pickedState.value.map { "@$it:${Api.host()}" }, name.trim())
    }
}
