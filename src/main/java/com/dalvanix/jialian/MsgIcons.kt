/*
 * Draws two families of small outline icons on a Compose Canvas, each chosen by an integer kind
 * through a when block. Every coordinate is the canvas width s or height h times a fraction, so
 * the shapes scale with the box: 24dp for the toolbar set and 22dp for the session menu set. Each
 * function builds one round-capped, round-joined Stroke for outlines and paths, and passes the
 * same width sw and round cap to every drawLine call. Both functions are stateless, so they can be
 * called in any order.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/** 工具栏 10 项图标（线条风，stroke） */
@Composable
fun MsgIcon(kind: Int, tint: Color = Color(0xFFEDEDED)) {
    // The square size modifier makes s and h equal here; keeping both still pairs x fractions with
    // s and y fractions with h.
    Canvas(Modifier.size(24.dp)) {
        val s = size.width
        val h = size.height
        // The stroke width is 7.5% of the width, which is 1.8dp on the 24dp canvas.
        val sw = s * 0.075f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        // Kinds 0 to 8 each have a shape; any other value, including a negative one, falls through
        // to the trash can.
        when (kind) {
            0 -> { // 复制：两个交叠圆角框
                // The second frame is shifted 0.18s right and 0.1h down from the first; both are
                // outlines, so the overlapping edges stay visible.
                drawRoundRect(tint, topLeft = Offset(s * 0.16f, h * 0.16f), size = Size(s * 0.52f, h * 0.6f),
                    cornerRadius = CornerRadius(s * 0.08f), style = stroke)
                drawRoundRect(tint, topLeft = Offset(s * 0.34f, h * 0.26f), size = Size(s * 0.5f, h * 0.58f),
                    cornerRadius = CornerRadius(s * 0.08f), style = stroke)
            }
            1 -> { // 回复：右箭头 + 半程横线
                drawLine(tint, Offset(s * 0.18f, h * 0.5f), Offset(s * 0.76f, h * 0.5f), sw, StrokeCap.Round)
                // The chevron tip at 0.8s sits just past the shaft end at 0.76s, so the shaft's
                // round cap ends inside the arrowhead.
                val p = Path().apply {
                    moveTo(s * 0.56f, h * 0.3f); lineTo(s * 0.8f, h * 0.5f); lineTo(s * 0.56f, h * 0.7f)
                }
                drawPath(p, tint, style = stroke)
                drawLine(tint, Offset(s * 0.18f, h * 0.72f), Offset(s * 0.46f, h * 0.72f), sw, StrokeCap.Round)
            }
            2 -> { // 五角星收藏
                val p = Path()
                val cx = s * 0.5f; val cy = h * 0.5f
                val outer = s * 0.34f; val inner = s * 0.15f
                // Ten vertices 36 degrees apart alternate between outer and inner radius; starting
                // at -90 degrees puts i = 0 at the top point (0.5s, 0.5h - 0.34s), and i = 1 at
                // -54 degrees uses the 0.15s inner radius.
                for (i in 0 until 10) {
                    val ang = Math.toRadians((i * 36 - 90).toDouble())
                    val r = if (i % 2 == 0) outer else inner
                    val x = cx + (r * cos(ang)).toFloat(); val y = cy + (r * sin(ang)).toFloat()
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                // Closing joins the last inner vertex (i = 9, at 234 degrees) back to the top
                // point.
                p.close()
                drawPath(p, tint, style = stroke)
            }
            3 -> { // 框 + 勾（选择）
                drawRoundRect(tint, topLeft = Offset(s * 0.16f, h * 0.16f), size = Size(s * 0.68f, h * 0.68f),
                    cornerRadius = CornerRadius(s * 0.1f), style = stroke)
                val p = Path().apply {
                    moveTo(s * 0.32f, h * 0.52f); lineTo(s * 0.44f, h * 0.64f); lineTo(s * 0.68f, h * 0.38f)
                }
                drawPath(p, tint, style = stroke)
            }
            4 -> { // 音符 ♪：两下杆尾带旗
                // Each pass draws a stem from 0.66h up to 0.48h, then a quadratic flag that ends
                // 0.14s to the right at 0.34h.
                for (x in listOf(0.28f, 0.62f)) {
                    val p = Path().apply {
                        moveTo(s * x, h * 0.66f); lineTo(s * x, h * 0.48f)
                        quadraticBezierTo(s * x, h * 0.34f, s * (x + 0.14f), h * 0.34f)
                    }
                    drawPath(p, tint, style = stroke)
                }
            }
            5 -> { // 铃铛：铃身 + 底部横线
                val p = Path().apply {
                    moveTo(s * 0.26f, h * 0.66f)
                    lineTo(s * 0.3f, h * 0.56f); lineTo(s * 0.3f, h * 0.44f)
                    quadraticBezierTo(s * 0.3f, h * 0.24f, s * 0.5f, h * 0.24f)
                    quadraticBezierTo(s * 0.7f, h * 0.24f, s * 0.7f, h * 0.44f)
                    // Closing draws the bell's bottom edge from the 0.74s flare back to the start
                    // at 0.26s on the 0.66h line.
                    lineTo(s * 0.7f, h * 0.56f); lineTo(s * 0.74f, h * 0.66f); close()
                }
                drawPath(p, tint, style = stroke)
                drawLine(tint, Offset(s * 0.44f, h * 0.74f), Offset(s * 0.56f, h * 0.74f), sw, StrokeCap.Round)
            }
            6 -> { // 圆弧 + 左侧折角
                // Angles run clockwise from three o'clock, so a 300 degree sweep that starts at 30
                // degrees leaves a 60 degree gap centred on the right side.
                drawArc(tint, 30f, 300f, false, Offset(s * 0.22f, h * 0.24f),
                    Size(s * 0.56f, h * 0.56f), style = stroke)
                val p = Path().apply {
                    moveTo(s * 0.22f, h * 0.4f); lineTo(s * 0.22f, h * 0.6f); lineTo(s * 0.42f, h * 0.6f)
                }
                drawPath(p, tint, style = stroke)
            }
            7 -> { // 气泡 + 三点
                drawRoundRect(tint, topLeft = Offset(s * 0.12f, h * 0.18f), size = Size(s * 0.76f, h * 0.56f),
                    cornerRadius = CornerRadius(s * 0.18f), style = stroke)
                // The tail starts at 0.72h, just above the bubble's bottom edge at 0.74h (0.18 +
                // 0.56), so it grows out of the outline.
                val p = Path().apply {
                    moveTo(s * 0.34f, h * 0.72f); lineTo(s * 0.34f, h * 0.9f); lineTo(s * 0.52f, h * 0.73f)
                }
                drawPath(p, tint, style = stroke)
                // These calls pass no style, so the three dots are filled circles of radius
                // 0.035s.
                listOf(0.34f, 0.5f, 0.66f).forEach {
                    drawCircle(tint, radius = s * 0.035f, center = Offset(s * it, h * 0.46f))
                }
            }
            8 -> { // 摄像机：机身 + 镜头
                drawRoundRect(tint, topLeft = Offset(s * 0.1f, h * 0.28f), size = Size(s * 0.56f, h * 0.44f),
                    cornerRadius = CornerRadius(s * 0.1f), style = stroke)
                val p = Path().apply {
                    // The lens shape starts at 0.7s, leaving a 0.04s gap after the body's right
                    // edge at 0.66s (0.1 + 0.56).
                    moveTo(s * 0.7f, h * 0.44f); lineTo(s * 0.88f, h * 0.32f); lineTo(s * 0.88f, h * 0.68f); lineTo(s * 0.7f, h * 0.56f); close()
                }
                drawPath(p, tint, style = stroke)
            }
            else -> { // 删除：垃圾桶（桶身 + 盖 + 提手）
                // The can body spans 0.32h to 0.84h, with the lid line just above it at 0.3h and a
                // separate handle line at 0.2h.
                drawRoundRect(tint, topLeft = Offset(s * 0.26f, h * 0.32f), size = Size(s * 0.48f, h * 0.52f),
                    cornerRadius = CornerRadius(s * 0.08f), style = stroke)
                drawLine(tint, Offset(s * 0.2f, h * 0.3f), Offset(s * 0.8f, h * 0.3f), sw, StrokeCap.Round)
                drawLine(tint, Offset(s * 0.42f, h * 0.2f), Offset(s * 0.58f, h * 0.2f), sw, StrokeCap.Round)
            }
        }
    }
}

/** 会话菜单图标（22dp，stroke） */
@Composable
fun SessionMenuIcon(kind: Int, tint: Color) {
    Canvas(Modifier.size(22.dp)) {
        val s = size.width; val h = size.height
        // The thicker 9% ratio gives 1.98dp on the 22dp canvas.
        val sw = s * 0.09f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)
        when (kind) {
            0 -> { // 话筒
                // The head's bottom at 0.34h + 0.16s meets the stem's start at 0.5h, because s
                // equals h.
                drawCircle(tint, radius = s * 0.16f, center = Offset(s * 0.5f, h * 0.34f), style = stroke)
                drawLine(tint, Offset(s * 0.5f, h * 0.5f), Offset(s * 0.5f, h * 0.8f), sw, StrokeCap.Round)
                drawLine(tint, Offset(s * 0.34f, h * 0.34f), Offset(s * 0.66f, h * 0.34f), sw, StrokeCap.Round)
            }
            1 -> { // 语录 ”
                drawRoundRect(tint, topLeft = Offset(s * 0.16f, h * 0.28f), size = Size(s * 0.52f, h * 0.44f),
                    cornerRadius = CornerRadius(s * 0.12f), style = stroke)
                // This filled dot's centre lies right of the frame's right edge at 0.68s, and its
                // 0.11s radius makes it overlap the frame's top right corner.
                drawCircle(tint, radius = s * 0.11f, center = Offset(s * 0.76f, h * 0.3f))
            }
            2 -> { // 交换 ⇄
                drawLine(tint, Offset(s * 0.22f, h * 0.38f), Offset(s * 0.78f, h * 0.38f), sw, StrokeCap.Round)
                val a = Path().apply { moveTo(s * 0.64f, h * 0.22f); lineTo(s * 0.8f, h * 0.38f); lineTo(s * 0.64f, h * 0.54f) }
                drawPath(a, tint, style = stroke)
                drawLine(tint, Offset(s * 0.22f, h * 0.7f), Offset(s * 0.78f, h * 0.7f), sw, StrokeCap.Round)
                // The second arrow mirrors the first, pointing left with its tip at 0.2s on the
                // lower 0.7h line.
                val b = Path().apply { moveTo(s * 0.36f, h * 0.54f); lineTo(s * 0.2f, h * 0.7f); lineTo(s * 0.36f, h * 0.86f) }
                drawPath(b, tint, style = stroke)
            }
            else -> { // 删除（同工具栏）
                // The geometry matches the toolbar trash can, except for the smaller 0.06s corner
                // radius and a wider lid running from 0.18s to 0.82s.
                drawRoundRect(tint, topLeft = Offset(s * 0.26f, h * 0.32f), size = Size(s * 0.48f, h * 0.52f),
                    cornerRadius = CornerRadius(s * 0.06f), style = stroke)
                drawLine(tint, Offset(s * 0.18f, h * 0.28f), Offset(s * 0.82f, h * 0.28f), sw, StrokeCap.Round)
                drawLine(tint, Offset(s * 0.4f, h * 0.18f), Offset(s * 0.6f, h * 0.18f), sw, StrokeCap.Round)
            }
        }
    }
}
