/*
 * Draws an empty-list placeholder: a 100 dp canvas illustration over a title and a centered hint,
 * pushed 80 dp down from the top.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 空列表：插图 + 标题 + 说明 */
@Composable
fun EmptyState(title: String, hint: String) {
    Column(Modifier.fillMaxWidth().padding(top = 80.dp, start = 32.dp, end = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The illustration itself is the EmptyStateCanvas lambda. This call only fixes its 100 dp
        // square.
        Canvas(Modifier.size(100.dp), onDraw = EmptyStateCanvas)
        Spacer(Modifier.height(16.dp))
        Text(title, color = Palette.text, fontSize = 16.sp)
        Spacer(Modifier.height(6.dp))
        // Only the hint is centered, since it may wrap over several lines inside the 32 dp side
        // padding.
        Text(hint, color = Palette.sub, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
