package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/**
 * Switches dialog to security and clears p1 and answer, so earlier input never shows.
 */
class SecurityQuestionAction(private val dialog: MutableState<String>, private val p1: MutableState<String>, private val answer: MutableState<String>) : () -> Unit { override fun invoke(){ dialog.value = "security"; p1.value = ""; answer.value = "" } }
