/*
 * Builds a pointer-input block that sends pinch and drag gestures from detectTransformGestures to
 * the zoom/pan transform. That transform updates the shared scale and offset states.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.gestures.detectTransformGestures

@androidx.compose.runtime.Composable
internal fun rememberZoomPanGestures(
    scale: androidx.compose.runtime.MutableFloatState,
    offsetX: androidx.compose.runtime.MutableFloatState,
    offsetY: androidx.compose.runtime.MutableFloatState
): suspend androidx.compose.ui.input.pointer.PointerInputScope.() -> Unit {
    val onGesture = rememberZoomPanTransform(scale, offsetX, offsetY)
    return {
        detectTransformGestures(onGesture = onGesture)
    }
}
