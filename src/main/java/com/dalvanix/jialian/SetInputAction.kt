/*
 * Wraps setInput as a callback that writes each given string into the input state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SetInputAction(private val inputState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) = setInput(inputState, it)
}

internal fun setInput(state: MutableState<String>, value: String) { state.value = value }
