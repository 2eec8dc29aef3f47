/*
 * Renders one lazy-list row: it casts the item at index to a map entry, shows the entry's value as
 * a rounded, clickable chip, and hands that value and the shared input state to ChatSelectAction
 * on click.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 列表项：把 entry 的 value 显示成可点击的圆角标签，点击动作随 value 记住。 */
@Composable
fun LazyItemScope.ChatItemContent(
    index: Int,
    items: List<Any?>,
    input: MutableState<String>,
) {
    // items[index] throws if index is out of range, and the unchecked cast throws
    // ClassCastException unless the item is a Map.Entry.
    val entry = items[index] as Map.Entry<*, *>
    // Only the value is displayed, but a key that is not a String still throws here.
    val key = entry.key as String
    // A null or non-String value throws ClassCastException.
    val name = entry.value as String
    // Keyed on name alone: the click action is rebuilt only when the text changes.
    Text(
        name,
        fontSize = 14.sp,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(Palette.cardAlt)
            .clickable(onClick = remember(name) { ChatSelectAction(name, input) })
            .padding(horizontal = 12.dp, vertical = 6.dp),
    )
}
