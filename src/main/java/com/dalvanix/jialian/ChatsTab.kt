package com.dalvanix.jialian

import androidx.compose.runtime.Composable

/** 首页标签：聊天列表 */
@Composable
fun ChatsTab(onOpenRoom: (String, String) -> Unit) {
    // the tab's content comes with issue 03
}
