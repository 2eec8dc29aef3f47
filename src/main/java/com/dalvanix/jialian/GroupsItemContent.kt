/*
 * Draws one row of a lazy group list, taking an id–name pair by index. Tapping the row sends the
 * pair's id and name to onOpen.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class GroupsItemContent(
    private val items: List<Pair<String, String>>,
    private val onOpen: (id: String, name: String) -> Unit,
) {
    @Composable
    operator fun invoke(receiver: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val p = items[index]
        // The click lambda is remembered per onOpen and pair, so it is reused until either
        // changes.
        Row(Modifier.fillMaxWidth()
            .clickable(onClick = remember(onOpen, p) { { onOpen(p.first, p.second) } })
            .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Avatar(p.second, size = 42)
            Spacer(Modifier.width(12.dp))
            Text(p.second, fontSize = 17.sp)
        }
        // The start inset is 14 row padding plus 42 avatar plus 12 spacer, which is 68, so the
        // line begins under the name.
        Divider(Modifier.padding(start = 68.dp), thickness = 0.5.dp, color = Palette.divider)
    }
}
