/*
 * Draws a microphone icon scaled from the DrawScope size: an outlined capsule head, an unfilled 0°
 * to 180° arc that traces the lower half of its oval as the stand, and a short vertical stem.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** 话筒图标的 Canvas 绘制。 */
internal object MicIconDrawer : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val w = size.width; val h = size.height
            // Stroke width is 7.5% of the width, e.g. 3 px when 40 px wide.
            val sw = w * 0.075f
            val stroke = Stroke(width = sw, cap = StrokeCap.Round)
            // Same grey as the keyboard icon, so both icons match.
            val ink = Color(0xFF444444)
            // 话筒头
            drawRoundRect(ink, Offset(w * 0.38f, h * 0.12f), Size(w * 0.24f, h * 0.44f),
                cornerRadius = CornerRadius(w * 0.12f), style = stroke)
            // 下方弧形支架
            drawArc(ink, 0f, 180f, false, Offset(w * 0.24f, h * 0.30f), Size(w * 0.52f, h * 0.44f),
                style = stroke)
            // 底部竖线
            drawLine(ink, Offset(w * 0.50f, h * 0.74f), Offset(w * 0.50f, h * 0.88f), sw, StrokeCap.Round)
        }
    }
}
