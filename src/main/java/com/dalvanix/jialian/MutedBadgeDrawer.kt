/*
 * When muted is true, draws a grey round badge holding a white crossed-out speaker at the
 * top-right corner of the draw area; otherwise it draws nothing.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

// Small grey dot with a white crossed-out speaker — marks a muted room
private class MutedBadgeDrawer(private val muted: Boolean) : ((DrawScope) -> Unit) {
    override fun invoke(scope: DrawScope) {
        if (!muted) return
        // d is the badge radius, 8dp in pixels. The centre sits 0.6·d in from the right and top
        // edges, so the circle runs 0.4·d past both of them.
        val d = with(scope) { 8.dp.toPx() }
        val cx = scope.size.width - d * 0.6f
        val cy = d * 0.6f
        scope.drawCircle(Color(0xFFB2B2B2), d, Offset(cx, cy))
        val w = Color.White
        // speaker
        val bw = d * 1.2f; val bh = d * 1.2f
        // The icon box is 1.2·d square and centred on the circle. Every point below is a fraction
        // of its width or height.
        val bx = cx - bw / 2; val byy = cy - bh / 2
        // Closed outline: a body from 0.15 to 0.34 of the box width, joined to a cone that widens
        // out to 0.56.
        val speaker = Path().apply {
            moveTo(bx + bw * 0.15f, byy + bh * 0.40f)
            lineTo(bx + bw * 0.34f, byy + bh * 0.40f)
            lineTo(bx + bw * 0.56f, byy + bh * 0.22f)
            lineTo(bx + bw * 0.56f, byy + bh * 0.78f)
            lineTo(bx + bw * 0.34f, byy + bh * 0.60f)
            lineTo(bx + bw * 0.15f, byy + bh * 0.60f)
            close()
        }
        scope.drawPath(speaker, w)
        // cross
        scope.drawLine(w, Offset(bx + bw * 0.66f, byy + bh * 0.34f),
            Offset(bx + bw * 0.90f, byy + bh * 0.66f),
            strokeWidth = bw * 0.12f, cap = StrokeCap.Round)
        // This second diagonal crosses the first to form an X right of the speaker, with a stroke
        // 0.12 of the box wide.
        scope.drawLine(w, Offset(bx + bw * 0.90f, byy + bh * 0.34f),
            Offset(bx + bw * 0.66f, byy + bh * 0.66f),
            strokeWidth = bw * 0.12f, cap = StrokeCap.Round)
    }
}
