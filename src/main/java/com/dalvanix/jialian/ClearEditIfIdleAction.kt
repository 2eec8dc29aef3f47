/*
 * Leaves edit mode by clearing edit, but only when no save is running, so a save in progress keeps
 * its editor open.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ClearEditIfIdleAction(
    private val saving: MutableState<Boolean>,
    private val edit: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (!saving.value) edit.value = ""
    }
}
