/*
 * Replaces the input's last character with an at sign, the entry's value and a trailing space.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class InsertMentionAction(
    private val entry: Map.Entry<String, String>,
    private val input: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val current = input.value
        input.value = current.dropLast(1) + "@" + entry.value + " "
    }
}
