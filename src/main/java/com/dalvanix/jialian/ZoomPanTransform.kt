/*
 * Builds the transform-gesture callback, which ignores centroid and rotation. It scales by the
 * gesture zoom, clamped to 1–4, and adds pan to the offsets without limit.
 */
package com.dalvanix.jialian

@androidx.compose.runtime.Composable
internal fun rememberZoomPanTransform(
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState
): (androidx.compose.ui.geometry.Offset, androidx.compose.ui.geometry.Offset, Float, Float) -> Unit {
    return { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 4f)
        offsetX.floatValue += pan.x
        offsetY.floatValue += pan.y
    }
}
