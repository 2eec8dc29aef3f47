/*
 * Dismiss callback that sets showStatus to false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class ProfileNewStatusDismiss(
    private val showStatus: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { showStatus.value = false }
}
