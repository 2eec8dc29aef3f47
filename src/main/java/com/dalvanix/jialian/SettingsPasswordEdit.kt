/*
 * Writes each edited password text straight into the password state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SettingsPasswordEdit(private val password: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) { password.value = it }
}
