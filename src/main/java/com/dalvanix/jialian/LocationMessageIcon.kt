/*
 * Draws the thumbnail for a location message: a pale green background, two crossing white roads
 * and a blue pin with a white centre.
 */
package com.dalvanix.jialian

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

object LocationMessageIcon : Function1<DrawScope, Unit> {
    override fun invoke(d: DrawScope) {
        val w = d.size.width
        val h = d.size.height
        val road = Color.White
        d.drawRect(Color(0xFFD6E4CF), size = d.size)
        // Positions and strokes are fractions of the canvas, so the icon scales to any size; on a
        // 100px canvas this road is 10px wide.
        d.drawLine(road, Offset(0f, h * 0.32f), Offset(w, h * 0.55f), strokeWidth = w * 0.1f)
        d.drawLine(road, Offset(w * 0.28f, 0f), Offset(w * 0.62f, h), strokeWidth = w * 0.08f)
        val pinC = Offset(w * 0.58f, h * 0.46f)
        d.drawCircle(Color(0xFF4A90D9), radius = w * 0.11f, center = pinC)
        d.drawCircle(Color.White, radius = w * 0.045f, center = pinC)
    }
}
