/*
 * Hides the location sheet by clearing its shared visibility flag when invoked.
 */
package com.dalvanix.jialian

internal class DismissLocationSheet(private val showLoc: androidx.compose.runtime.MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
            showLoc.value = false }
}
