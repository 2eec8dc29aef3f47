/*
 * Draws a folder outline scaled to the canvas, stroked at 9% of its width, so a 24-pixel-wide
 * canvas gets a line about 2.16 pixels thick.
 */
package com.dalvanix.jialian

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws a stroked folder outline with rounded caps and joins. */
private val FolderIconDrawer: DrawScope.() -> Unit = {
    val w = size.width; val h = size.height
    val tint = Palette.text
    val stroke = Stroke(w * 0.09f, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val folder = Path().apply {
        // The path starts at the bottom-left corner and runs clockwise.
        moveTo(w * 0.10f, h * 0.78f)
        lineTo(w * 0.10f, h * 0.24f)
        // The top edge stops at 40% of the width, where the tab ends.
        lineTo(w * 0.40f, h * 0.24f)
        // A short slope down to 36% of the height forms the tab's shoulder.
        lineTo(w * 0.50f, h * 0.36f)
        lineTo(w * 0.90f, h * 0.36f)
        lineTo(w * 0.90f, h * 0.78f)
        // Closing the path draws the bottom edge back to the start.
        close()
    }
    drawPath(folder, tint, style = stroke)
}
