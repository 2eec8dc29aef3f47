/*
 * When invoked, hides the location sheet and sets the live-share flag, so the one replaces the
 * other.
 */
package com.dalvanix.jialian

internal class OpenLiveShare(
    private val showLoc: androidx.compose.runtime.MutableState<Boolean>,
    private val showLiveShare: androidx.compose.runtime.MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
            showLoc.value = false; showLiveShare.value = true }
}
