/*
 * Supplies the content lambda for the search-results LazyColumn: an instance is passed where a
 * LazyListScope block is expected, and invoke adds one item per hit. The hit list is fixed at
 * construction, but each row reads groupNames and writes showSearch through shared Compose state,
 * so name updates reach visible rows.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Content of the message-search result LazyColumn. Each row shows
 *  `[sender]  [time]` then the matched text, followed by a divider.
 *  Tapping a row closes search mode. */
private class HitsListContent(
    private val hits: List<ChatMsg>,
    private val showSearch: MutableState<Boolean>,
    private val groupNames: MutableState<Map<String, String>>,
) : (LazyListScope) -> Unit {
    /**
     * hits is a val, so showing a new result set needs a new instance.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        // No key is given, so items are identified by position.
        lazyColumn.items(hits) { m ->
            val close = remember { { showSearch.value = false } }
            // The close lambda is remembered per item so recompositions reuse it; clickable comes
            // before padding, so the padded area is tappable too.
            Column(
                Modifier.fillMaxWidth().clickable(onClick = close)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Sender name on the left, time label on the right.
                    val senderLabel = if (m.mine) "我" else
                        groupNames.value[m.sender] ?: m.sender.substringBefore(":").removePrefix("@")
                    // Own messages use a fixed label; others use groupNames, else the sender id
                    // cut at the first ':' minus a leading '@', e.g. "@ann:host" gives "ann".
                    Text(senderLabel, color = Color(0xFF576B95), fontSize = 12.sp)
                    // The weighted spacer takes the remaining width, pushing the time to the end.
                    Spacer(Modifier.weight(1f))
                    Text(chatTimeLabel(m.ts), color = Color(0xFF8A8A8A), fontSize = 12.sp)
                }
                // The full message text is shown, without match highlighting or line limit.
                Text(m.text, color = Palette.text,
                    fontSize = 14.sp, modifier = Modifier.padding(top = 3.dp))
            }
            // Drawn after every row, including the last.
            Divider(thickness = 0.5.dp, color = Palette.cardAlt)
        }
    }
}
