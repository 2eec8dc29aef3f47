/*
 * Stores each new confirmation text it receives in the confirm state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class SettingsConfirmChanged(
    private val confirm: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) { confirm.value = it }
}
