/*
 * Writes each new password value it receives into the password state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SettingsPasswordChanged(
    private val password: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        password.value = it
    }
}
