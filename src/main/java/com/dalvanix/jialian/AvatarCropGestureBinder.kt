/*
 * Starts transform-gesture detection in a pointer-input scope and sends each gesture to an
 * AvatarCropGestureHandler, which shares the zoom and offset states with the draw and confirm
 * actions.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

internal class AvatarCropGestureBinder(
    private val bitmap: Bitmap?,
    private val base: Float,
    private val viewPx: Float,
    private val userScale: MutableFloatState,
    private val offset: MutableState<Offset>,
) {
    suspend fun PointerInputScope.bindGestures() {
        // Without a bitmap there is nothing to size against, so detection is not started.
        if (bitmap == null) return
        detectTransformGestures(
            onGesture = AvatarCropGestureHandler(bitmap, base, viewPx, userScale, offset),
        )
    }
}
