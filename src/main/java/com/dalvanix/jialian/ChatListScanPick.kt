/*
 * Closes the menu, then sets showScan to true so the scan view opens.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class ChatListScanPick(
    private val menu: MutableState<Boolean>,
    private val showScan: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        menu.value = false
        showScan.value = true
    }
}
