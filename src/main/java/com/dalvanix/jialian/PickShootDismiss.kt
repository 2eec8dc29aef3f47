/*
 * A no-argument callback whose only effect is to hide the shoot-type picker by setting its flag to
 * false.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class PickShootDismiss(private val pickShootTypeState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickShootTypeState.value = false
    }
}
