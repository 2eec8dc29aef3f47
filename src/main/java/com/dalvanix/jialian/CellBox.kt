/*
 * Wraps the caller's content in a Box that is padded 12dp sideways and 5dp vertically before the
 * card colour is painted, so the colour fills only the inner area and the padding shows as gaps
 * between cells.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 卡片格子：列表中的一条，白底、上下留缝 */
@Composable
fun CellBox(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    Box(modifier.padding(horizontal = 12.dp, vertical = 5.dp).background(Palette.card), content = content)
}
