/*
 * Supplies the three entries of the chat list dropdown. Each entry's onClick is a handler object
 * that holds the same menu state plus one flag of its own. A click therefore changes only that
 * entry's flag, besides closing the menu.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ColumnScope.ChatListMenuItems(
    menu: MutableState<Boolean>,
    showGroup: MutableState<Boolean>,
    showAddFriend: MutableState<Boolean>,
    showScan: MutableState<Boolean>
) {
    // Each item closes the menu, then shows one dialog (the matching pick handler class).
    DropdownMenuItem(text = { Text("发起群聊") }, onClick = ChatListGroupPick(menu, showGroup))
    DropdownMenuItem(text = { Text("添加好友") }, onClick = ChatListAddFriendPick(menu, showAddFriend))
    DropdownMenuItem(text = { Text("扫一扫") }, onClick = ChatListScanPick(menu, showScan))
}
