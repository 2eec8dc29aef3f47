/*
 * Draws a heart filled with linkBlue, scaled to the draw area. Four cubic curves run from the
 * bottom tip at 88% height up the left lobe, whose top is at 12%. They meet at a centre notch at
 * 34%, then mirror down the right lobe back to the tip.
 */
package com.dalvanix.jialian

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

/** 画心形 —— 纯顶点倒置 beziers */
object MomentRowHeartDraw : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        with(scope) {
            val w = size.width
            val h = size.height
            val p = Path().apply {
                moveTo(w * 0.5f, h * 0.88f)        // 底尖（倒置）
                cubicTo(w * 0.02f, h * 0.56f, w * 0.08f, h * 0.12f, w * 0.30f, h * 0.12f)
                cubicTo(w * 0.42f, h * 0.12f, w * 0.50f, h * 0.26f, w * 0.50f, h * 0.34f)
                cubicTo(w * 0.50f, h * 0.26f, w * 0.58f, h * 0.12f, w * 0.70f, h * 0.12f)
                cubicTo(w * 0.92f, h * 0.12f, w * 0.98f, h * 0.56f, w * 0.50f, h * 0.88f)
                close()
            }
            drawPath(p, linkBlue)
        }
    }
}
