/*
 * Draws a keyboard icon into any DrawScope, scaling every coordinate from the scope's width and
 * height; a rounded outline frame, four filled dots and a bar share one grey ink and stroke width.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** 键盘图标的 Canvas 绘制。 */
internal object KeyboardIconDrawer : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val w = size.width; val h = size.height
            // Stroke width is 7.5% of the width, e.g. 3 px on a 40 px canvas.
            val sw = w * 0.075f
            val stroke = Stroke(width = sw, cap = StrokeCap.Round)
            val ink = Color(0xFF444444)
            // 圆角框
            drawRoundRect(ink, Offset(w * 0.06f, h * 0.26f), Size(w * 0.88f, h * 0.48f),
                cornerRadius = CornerRadius(w * 0.12f), style = stroke)
            // 一排四个点
            listOf(0.26f, 0.42f, 0.58f, 0.74f).forEach {
                // Dots run from 26% to 74% of the width at 42% height, radius 3.5% of the width,
                // filled because no style is passed.
                drawCircle(ink, w * 0.035f, Offset(w * it, h * 0.42f))
            }
            // 下方横线
            drawLine(ink, Offset(w * 0.30f, h * 0.60f), Offset(w * 0.70f, h * 0.60f), sw, StrokeCap.Round)
        }
    }
}
