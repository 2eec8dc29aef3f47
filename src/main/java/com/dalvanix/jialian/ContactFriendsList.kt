/*
 * Renders friends as a lazily composed list where each row shows an avatar and display name and
 * passes the tapped friend to onPick. The display name is the remark when it is non-blank,
 * otherwise the name.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ContactFriendsList(
    friends: MutableState<List<Friend>>,
    onPick: (Friend) -> Unit,
) {
    LazyColumn {
        itemsIndexed(friends.value) { i, f ->
            // 首字母分组：列表已按首字母排好，字母变化处加一行字母标题
            val letter = ContactsInitialOf(f.remark.ifBlank { f.name })
            // A header appears for the first item and wherever the previous friend's initial
            // differs, so unsorted input such as A, B, A yields three headers.
            if (i == 0 || ContactsInitialOf(friends.value[i - 1].run { remark.ifBlank { name } }) != letter)
                Text("$letter", Modifier.padding(top = 8.dp), color = Palette.sub, fontSize = 13.sp)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onPick(f) }
                    .padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The third argument is built as @id:host from the friend's id and Api.host().
                Avatar(
                    if (f.remark.isNotBlank()) f.remark else f.name,
                    36,
                    "@${f.id}:${Api.host()}"
                )
                Spacer(Modifier.width(10.dp))
                Text(if (f.remark.isNotBlank()) f.remark else f.name, fontSize = 15.sp)
            }
        }
    }
}
