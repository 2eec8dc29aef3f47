/*
 * Builds a callback that sets the QR visibility flag to false.
 */
package com.dalvanix.jialian

internal fun profileHideQr(showQr: androidx.compose.runtime.MutableState<Boolean>): () -> Unit {
    return { showQr.value = false }
}
