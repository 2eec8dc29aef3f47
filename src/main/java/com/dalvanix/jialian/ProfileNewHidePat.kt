/*
 * Sets showPat to false with no check on whether a save is running.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewHidePat(private val showPat: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showPat.value = false
    }
}
