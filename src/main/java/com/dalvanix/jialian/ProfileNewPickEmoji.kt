/*
 * Each call writes the emoji fixed at construction into statusEmoji, replacing any earlier choice.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewPickEmoji(private val emoji: String, private val statusEmoji: MutableState<String>) : () -> Unit {
    override fun invoke() {
        statusEmoji.value = emoji
    }
}
