/*
 * Copies each new answer text from the text field into the answer state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SettingsAnswerEdit(private val answer: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { answer.value = it }
}
