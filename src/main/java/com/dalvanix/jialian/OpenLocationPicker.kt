/*
 * When invoked, hides the location sheet and shows the location picker in its place, in one step.
 */
package com.dalvanix.jialian

internal class OpenLocationPicker(
    private val showLoc: androidx.compose.runtime.MutableState<Boolean>,
    private val showLocPicker: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
            showLoc.value = false; showLocPicker.value = true }
}
