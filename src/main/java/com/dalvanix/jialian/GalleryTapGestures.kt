/*
 * Builds one pointer-input block that runs detectTapGestures with the double-tap zoom toggle and
 * the single-tap close handler, both sharing the scale and offset states.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.gestures.detectTapGestures

@androidx.compose.runtime.Composable
internal fun rememberGalleryTapGestures(
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState,
    onClose: () -> Unit
): suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit {
    val onDoubleTap = rememberGalleryDoubleTapZoom(scale, offsetX, offsetY)
    val onTapClose = rememberGalleryTapClose(onClose)
    return {
        // Because onDoubleTap is set, a single tap closes only after the double-tap timeout
        // passes.
        detectTapGestures(
            onDoubleTap = onDoubleTap,
            onTap = onTapClose
        )
    }
}
