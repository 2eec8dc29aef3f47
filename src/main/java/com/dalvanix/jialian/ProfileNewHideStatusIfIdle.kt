/*
 * Sets showStatus to false only when saving is false, so the flag stays true while a save runs.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewHideStatusIfIdle(
    private val saving: MutableState<Boolean>,
    private val showStatus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (saving.value.not()) showStatus.value = false
    }
}
