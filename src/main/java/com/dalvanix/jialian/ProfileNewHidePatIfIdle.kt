/*
 * Sets showPat to false only when saving is false; while a save runs, the call does nothing.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewHidePatIfIdle(
    private val saving: MutableState<Boolean>,
    private val showPat: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (saving.value.not()) showPat.value = false
    }
}
