/*
 * Builds a double-tap handler that toggles zoom, ignoring the tap position. Any zoom resets scale
 * to 1 and recentres the offsets, otherwise scale jumps to 2.5.
 */
package com.dalvanix.jialian

@androidx.compose.runtime.Composable
internal fun rememberGalleryDoubleTapZoom(
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState
): (androidx.compose.ui.geometry.Offset) -> Unit {
    return {
        // Because of the 1.01 margin, a scale like 1.005 still counts as unzoomed.
        if (scale.floatValue > 1.01f) {
            scale.floatValue = 1f
            offsetX.floatValue = 0f
            offsetY.floatValue = 0f
        } else {
            scale.floatValue = 2.5f
        }
    }
}
