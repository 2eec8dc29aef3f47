/*
 * Draws a 48 dp top bar with a tappable back arrow at the start, a centered title and an action
 * row at the end supplied by the caller. The second overload passes an empty action row, so
 * one-argument callers get just the back arrow and title.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 顶栏：返回键 + 居中标题 + 右侧操作区 */
@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    // A Box is used instead of a Row, so the title is centered on the full width no matter how
    // wide the back arrow or actions are.
    Box(Modifier.fillMaxWidth().height(48.dp).background(Palette.bg)) {
        // clickable comes before padding, so the 16 dp padding is part of the tap target.
        Text("‹", Modifier.align(Alignment.CenterStart).clickable(onClick = onBack).padding(horizontal = 16.dp),
            color = Palette.text, fontSize = 28.sp)
        Text(title, Modifier.align(Alignment.Center), color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        // actions runs inside this Row, so it gets RowScope and is centered vertically.
        Row(Modifier.align(Alignment.CenterEnd), verticalAlignment = Alignment.CenterVertically, content = actions)
    }
}

/** 无右侧操作的顶栏；尾随 lambda 即返回动作 */
@Composable
fun TopBar(title: String, onBack: () -> Unit) = TopBar(title, onBack) {}
