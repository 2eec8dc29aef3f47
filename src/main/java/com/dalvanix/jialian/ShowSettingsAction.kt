/*
 * Sets the shared showSettings flag to true each time it is invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

private class ShowSettingsAction(private val showSettings: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSettings.value = true
    }
}
