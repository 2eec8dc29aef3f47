/*
 * Draws a 1px divider along the bottom edge of the drawing area, from 76dp in from the left to the
 * right edge.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/** 下方 divider 绘制块(静态,无外部捕获),左侧留出 76dp */
internal object DividerDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The 0.5f offset centres the 1f-wide stroke on the last pixel row, so the whole stroke
        // stays inside the bounds.
        val y = drawScope.size.height - 0.5f
        drawScope.drawLine(
            color = Palette.divider,
            start = Offset(with(drawScope) { 76.dp.toPx() }, y),
            end = Offset(drawScope.size.width, y),
            strokeWidth = 1f,
        )
    }
}
