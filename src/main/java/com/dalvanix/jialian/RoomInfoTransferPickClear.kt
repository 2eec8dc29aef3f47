/*
 * Callback that sets transferPick to null, so the transfer list renders zero rows.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

class RoomInfoTransferPickClear(
    private val transferPick: MutableState<Map<String, String>?>,
) : () -> Unit {
    override fun invoke() {
        transferPick.value = null
    }
}
