/*
 * Writes each edited question text straight into the question state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SettingsQuestionEdit(private val question: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { question.value = it }
}
