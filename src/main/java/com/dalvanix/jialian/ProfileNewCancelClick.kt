/*
 * Hides the name entry and clears the saving flag, which lets ProfileNewSaveClick start again even
 * while a save is still running.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewCancelClick(
    private val saving: MutableState<Boolean>,
    private val showName: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        saving.value = false; showName.value = false
    }
}
