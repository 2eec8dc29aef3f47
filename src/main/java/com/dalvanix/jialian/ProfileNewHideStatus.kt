/*
 * Sets showStatus to false with no check on saving, unlike the idle-checked variant.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewHideStatus(private val showStatus: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStatus.value = false
    }
}
