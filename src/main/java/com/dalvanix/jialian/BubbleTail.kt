/*
 * Draws a 6×12 dp filled triangle, 12 dp below the top, in the bubble's colour.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.dp

/** 气泡尾巴：小三角。toRight=底边在右（贴在气泡左侧，尖朝左） */
@Composable
fun BubbleTail(color: Color, toRight: Boolean) {
    Canvas(Modifier.padding(top = 12.dp).size(6.dp, 12.dp)) {
        val w = size.width; val h = size.height
        val p = Path().apply {
            // With toRight, the base runs along x = w and the tip sits at (0, h/2), pointing left;
            // otherwise the shape is mirrored.
            if (toRight) { moveTo(w, 0f); lineTo(0f, h / 2); lineTo(w, h) } else { moveTo(0f, 0f); lineTo(w, h / 2); lineTo(0f, h) }
            close()
        }
        drawPath(p, color)
    }
}
