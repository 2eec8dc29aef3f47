package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/**
 * Switches dialog to security and clears password and answer, so earlier input never shows.
 */
class SecurityQuestionAction(private val dialog: MutableState<String>, private val password: MutableState<String>, private val answer: MutableState<String>) : () -> Unit { override fun invoke(){ dialog.value = "security"; password.value = ""; answer.value = "" } }
