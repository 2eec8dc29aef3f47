/*
 * Draws the empty-state picture, a filled disc with a stroked rounded rectangle inside, picking
 * shades by Palette.dark. Every size and offset is a fraction of the canvas width alone.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object EmptyStateCanvas : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
    // Radius is half the width, and the circle uses drawCircle's default centre.
    drawScope.drawCircle(color = Color(if (Palette.dark) 0xFF1C1C1C else 0xFFF7F7F7),
        radius = drawScope.size.width * .5f)
    // For width 100 the frame sits at (22, 30), measures 56×38, with corner 10 and stroke 3.5,
    // leaving 22 on each side.
    drawScope.drawRoundRect(color = Color(if (Palette.dark) 0xFF3A3A3A else 0xFFE3E3E3),
        topLeft = Offset(drawScope.size.width * .22f,
            drawScope.size.width * .3f),
        size = Size(drawScope.size.width * .56f,
            drawScope.size.width * .38f),
        cornerRadius = CornerRadius(drawScope.size.width * .1f),
        style = Stroke(drawScope.size.width * .035f))
}
}
