/*
 * Dismiss callback that hides the dissolve confirmation by clearing its shared flag.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class RoomInfoDissolveDismiss(
    private val confirmDissolve: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        confirmDissolve.value = false
    }
}
