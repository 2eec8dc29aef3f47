/*
 * Hosts the four home tabs and replaces the whole screen with a chat while a room is open. The
 * open room id and name live in two states, set through HomeScreenPickRoom and cleared through
 * HomeScreenClearRoom. While the id is non-null, the tabs and the bar are not composed. On first
 * composition it probes the server on the IO dispatcher, noting any failure, and then asks
 * offeredUpdate for an update to show in a dialog. The bottom bar shows only while NavChrome.depth
 * is zero, and the discover entry carries the moment unread badge.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 首页：聊天、通讯录、发现、我 四个标签页；打开的会话盖在标签页之上 */
@Composable
fun HomeScreen(onLogout: () -> Unit) {
    // 通话界面盖在一切之上
    LocalContext.current.let { CallOverlay(it); GroupCallOverlay(it) }
    MomentBadgePoll()
    val tab = remember { mutableIntStateOf(0) }
    val openRoom = remember { mutableStateOf<String?>(null) }
    val openName = remember { mutableStateOf("") }
    // Remembered, so every tab gets the same callback object across recompositions.
    val onOpenRoom: (String, String) -> Unit = remember { HomeScreenPickRoom(openRoom, openName) }
    val room = openRoom.value
    val ctx = LocalContext.current; val upd = remember { mutableStateOf<UpdateInfo?>(null) }
    // 启动先探一次服务器（失败只记下），再看有没有新版本
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // The probe failure is caught here so that the update check on the next line still runs.
        try { kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { probe() } } catch (e: Exception) { Api.noteError("probe ${e.message}") }
        upd.value = offeredUpdate(ctx)
    }
    upd.value?.let { UpdateDialog(it) { upd.value = null } }
    // Returning early skips the tabs and bar, while tab stays remembered here, so the same tab
    // comes back when the room closes.
    if (room != null) {
        Box(Modifier.fillMaxSize()) { ChatScreen(room, openName.value, remember { HomeScreenClearRoom(openRoom) }); ToastHost() } // 会话里也显示提示
        return
    }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Box(Modifier.weight(1f)) {
            when (tab.intValue) {
                0 -> ChatsTab(onOpenRoom)
                1 -> ContactsTab(onOpenRoom)
                2 -> DiscoverTab(onOpenRoom)
                else -> MeTab(onLogout)
            }
            ToastHost()
        }
        // 二级页面（NavChrome.depth > 0）显示时隐藏底栏
        if (NavChrome.depth == 0) {
            Row(Modifier.fillMaxWidth().background(Palette.card)) {
                // The index doubles as the tab number used by the when above, so the order here
                // must match 0 to 3 there.
                listOf("聊天", "通讯录", "发现", "我").forEachIndexed { i, t ->
                    Box(Modifier.weight(1f).clickable { tab.intValue = i }.padding(vertical = 10.dp), contentAlignment = Alignment.Center) {
                        Text(t, color = if (tab.intValue == i) weChatGreen else Palette.text, fontSize = 13.sp)
                        if (i == 2 && MomentBadge.unread > 0) UnreadBadge(MomentBadge.unread, Modifier.align(Alignment.TopEnd).padding(end = 20.dp)) // 朋友圈消息
                    }
                }
            }
        }
    }
}
