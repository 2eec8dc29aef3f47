/*
 * Wraps a close callback as a tap handler that ignores the tap position.
 */
package com.dalvanix.jialian

@androidx.compose.runtime.Composable
internal fun rememberGalleryTapClose(onClose: () -> Unit): (androidx.compose.ui.geometry.Offset) -> Unit {
    return { onClose() }
}
