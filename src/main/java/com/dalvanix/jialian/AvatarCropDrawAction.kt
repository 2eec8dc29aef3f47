/*
 * Draws the avatar bitmap using the same offset and combined scale (base times userScale) that the
 * gesture handler keeps in bounds. Reading both states here makes the drawing follow every
 * gesture.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class AvatarCropDrawAction(
    private val base: Float,
    private val offset: MutableState<Offset>,
    private val userScale: MutableFloatState,
    private val bitmap: Bitmap,
) : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val size = canvas.drawContext.size
        // Saving the canvas limits the translate and scale below to this image, and restore undoes
        // them.
        canvas.drawContext.canvas.save()
        // Translating before scaling keeps offset in view pixels, so bitmap pixel x lands at
        // offset.x + x × base × userScale.
        canvas.drawContext.transform.translate(
            left = offset.value.x,
            top = offset.value.y,
        )
        canvas.drawContext.transform.scale(
            scaleX = userScale.floatValue * base,
            scaleY = base * userScale.floatValue,
            pivot = Offset.Zero,
        )
        canvas.drawImage(bitmap.asImageBitmap())
        canvas.drawContext.canvas.restore()
        canvas.drawContext.size = size
    }
}
