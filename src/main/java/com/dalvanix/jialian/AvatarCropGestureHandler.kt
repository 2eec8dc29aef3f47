/*
 * Turns each pinch or pan into new zoom and offset state. Zoom is clamped to 1–4, and the offset
 * is clamped so the scaled image keeps covering the square view.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class AvatarCropGestureHandler(
    private val bitmap: Bitmap,
    private val base: Float,
    private val viewPx: Float,
    private val userScale: MutableFloatState,
    private val offset: MutableState<Offset>,
) : (Offset, Offset, Float, Float) -> Unit {
    override fun invoke(centroid: Offset, pan: Offset, zoom: Float, rotation: Float) {
        // Zoom compounds, so at 3 a further 1.5× gives 4.5, which is stored as 4.
        val newUserScale = (userScale.floatValue * zoom).coerceIn(1f, 4f)
        val displayedWidth = bitmap.width.toFloat() * base * newUserScale
        val displayedHeight = bitmap.height.toFloat() * base * newUserScale
        userScale.floatValue = newUserScale
        // The bounds come from the new scale, which is why userScale is set first. For example,
        // width 1000, base 0.5 and scale 2 display 1000 px, so with viewPx 800, x stays within
        // −200..0.
        val nextOffsetX = (offset.value.x + pan.x).coerceIn(viewPx - displayedWidth, 0f)
        val nextOffsetY = (offset.value.y + pan.y).coerceIn(viewPx - displayedHeight, 0f)
        offset.value = Offset(nextOffsetX, nextOffsetY)
    }
}
