/*
 * Fills a lazy list with one row per pending friend request, each with an avatar, a display name
 * and an accept button. The request list is read once per invocation. Accepting passes the
 * requester id, the message state and the tick counter to AcceptLauncher.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class ContactsLazyListContent(
    private val requests: MutableState<List<String>>,
    private val scope: CoroutineScope,
    private val msg: MutableState<String>,
    private val tick: MutableIntState,
    /** requester id -> the name the server sends */
    private val names: Map<String, String> = emptyMap(),
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        val list = requests.value
        lazyColumn.items(
            count = list.size,
            key = null,
            contentType = { null }
        ) { index ->
            val s = list[index]; val name = names[s]?.ifBlank { null } ?: s
            Row(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(name, 38, s)
                Spacer(Modifier.width(10.dp))
                // The weight gives the name the remaining width, which keeps the accept button at
                // the end of the row.
                Text(name, fontSize = 15.sp, modifier = Modifier.weight(1f))
                TextButton(
                    onClick = AcceptLauncher(scope, s, msg, tick),
                    content = { Text("接受") }
                )
            }
        }
    }
}
