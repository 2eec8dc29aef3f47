/*
 * Builds the home chat list: pending room invites on top and joined rooms below, refreshed every
 * three seconds by one loop that reads invites from Api and rooms from loadRooms. The ＋ menu sets
 * flags that swap the whole tab for the contacts pages, group creation or global search, or that
 * open the add-friend dialog. A long press on a room opens a dialog to flip its single/group
 * marking or to hide it. loadRooms turns each joined room's events into a RoomItem, drops rooms
 * hidden since their last activity, and sorts the result by timestamp.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 首页标签：聊天列表（邀请卡片 + 已加入的房间，长按可隐藏、切换单聊/群聊） */
@Composable
fun ChatsTab(onOpenRoom: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val rooms = remember { mutableStateListOf<RoomItem>() }
    val invites = remember { mutableStateListOf<RoomInvite>() }
    // Room ids of invites already acted on. Each poll filters them out, so such an invite stays
    // hidden even if Api.invites still returns it.
    val handledInvites = remember { mutableStateListOf<String>() }
    val inviteBusy = remember { mutableStateOf("") }
    val roomMenu = remember { mutableStateOf<RoomItem?>(null) }
    val menu = remember { mutableStateOf(false) }
    // 发起群聊的页面；添加好友为按 ID 添加的对话框，扫一扫打开通讯录的页面
    val showGroup = remember { mutableStateOf(false) }
    val showAddFriend = remember { mutableStateOf(false) }
    val showScan = remember { mutableStateOf(false) }
    val friendPages = remember { mutableStateOf(listOf<String>()) }
    val search = remember { mutableStateOf(false) }
    val addId = remember { mutableStateOf("") }
    val addMsg = remember { mutableStateOf("") }
    // The scan flag becomes a one-page contact stack ["scan"] and is then reset, so the scan entry
    // can fire again.
    LaunchedEffect(showScan.value) {
        if (showScan.value) friendPages.value = listOf("scan")
        showScan.value = false
    }
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val iv = withContext(Dispatchers.IO) { Api.invites() }.filter { it.roomId !in handledInvites }
                val list = withContext(Dispatchers.IO) { loadRooms(prefs) }
                // Each list is replaced only when its content changed, which avoids redrawing the
                // whole list every poll.
                if (iv != invites.toList()) { invites.clear(); invites.addAll(iv) }
                if (list != rooms.toList()) { rooms.clear(); rooms.addAll(list) }
            } catch (e: Exception) { Api.noteError("rooms ${e.message}") }
            delay(3_000)
        }
    }
    // Contacts pages win over group creation, and group creation wins over search. Each of these
    // replaces the tab entirely.
    if (friendPages.value.isNotEmpty()) { ContactsPages(friendPages, onOpenRoom); return }
    if (showGroup.value) { GroupCreatePage(showGroup, onOpenRoom); return }
    if (search.value) { GlobalSearchScreen({ r, n -> search.value = false; onOpenRoom(r, n) }) { search.value = false }; return }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        Box(Modifier.fillMaxWidth().height(48.dp)) {
            Text("聊天", Modifier.align(Alignment.Center), color = Palette.text, fontSize = 17.sp)
            Box(Modifier.align(Alignment.CenterEnd)) {
                Text("＋", color = Palette.text, fontSize = 24.sp, modifier = Modifier.clickable(onClick = ChatListMenuOpen(menu)).padding(horizontal = 16.dp))
                DropdownMenu(menu.value, onDismissRequest = ChatListMenuClose(menu)) { ChatListMenuItems(menu, showGroup, showAddFriend, showScan) }
            }
        }
        SearchEntryBar { search.value = true }
        // The empty state is drawn above the lazy list, which is still composed but has no rows.
        if (rooms.isEmpty() && invites.isEmpty()) EmptyState("暂无聊天", "好友发来的消息和群聊会显示在这里")
        LazyColumn(Modifier.fillMaxSize()) {
            // Invites always come before rooms.
            items(invites.size) { InviteItemContent(invites, inviteBusy, scope, handledInvites, invites, ctx)(this, it) }
            // Room rows are keyed through ItemKeyAt with RoomIdSelector.
            items(rooms.size, key = ItemKeyAt(RoomIdSelector, rooms)) { i ->
                val r = rooms[i]
                Row(Modifier.fillMaxWidth().background(Palette.card).drawBehind(DividerDrawer)
                    .combinedClickableCompat(onClick = OpenRoomAction(onOpenRoom, r), onLongClick = OpenRoomMenuAction(r, roomMenu))
                    .padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A group avatar is keyed by the room id, and a single chat's avatar by the
                    // other member's id.
                    Avatar(r.name, size = 48, uid = if (r.isGroup) r.id else r.otherId)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(r.name, color = Palette.text, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(r.preview, color = textGray, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // The timestamp is hidden for a room whose ts is 0.
                    if (r.ts > 0) Text(shortTime(r.ts), color = textGray, fontSize = 12.sp)
                }
            }
        }
    }
    if (showAddFriend.value) AlertDialog(onDismissRequest = ChatListDismissAdd(showAddFriend),
        confirmButton = { AddFriendButton(scope, addId, ctx, addMsg, showAddFriend)() },
        dismissButton = { CloseAddButton(showAddFriend)() },
        title = { Text("添加好友") },
        text = { Column { OutlinedTextField(addId.value, FilterAddIdInput(addId), singleLine = true, placeholder = { Text("对方的 ID") }); Text(addMsg.value, color = textGray, fontSize = 13.sp) } })
    roomMenu.value?.let { r ->
        Dialog(onDismissRequest = ClearRoomMenuAction(roomMenu)) {
            Column(Modifier.background(Palette.card).padding(8.dp)) {
                // The label shows the opposite of the room's current marking.
                TextButton(onClick = ToggleRoomKindAction(r, rooms, roomMenu)) { Text(if (r.isGroup) "标为单聊" else "标为群聊", color = Palette.text) }
                TextButton(onClick = RemoveRoomAction(prefs, r, rooms, roomMenu)) { Text("不显示该聊天", color = dangerRed) }
            }
        }
    }
}

/** 已加入的房间，按最后消息时间倒序；隐藏后没有新消息的不列出 */
internal suspend fun loadRooms(prefs: SharedPreferences): List<RoomItem> {
    // The direct-room set is fetched once and checked for each room below.
    val direct = fetchDirectRooms()
    return fetchJoinedRooms().mapNotNull { rid ->
        val evs = loadMessages(rid)
        val all = List(evs.length()) { evs.getJSONObject(it) }
        // The preview and timestamp come from the last m.room.message. When a room has none, ts
        // falls back to its last event of any type, and then to 0.
        val last = all.lastOrNull { it.optString("type") == "m.room.message" }
        val ts = (last ?: all.lastOrNull())?.optLong("origin_server_ts") ?: 0L
        // hidden_<rid> holds the timestamp at hiding. For example, hidden at 1000 with last
        // activity 900 means the room is skipped, while 1200 means it is listed again. With the
        // default 0, a room whose ts is 0 is never listed.
        if (ts <= prefs.getLong("hidden_$rid", 0L)) return@mapNotNull null
        val members = Api.members(rid)
        // A state fetch that fails is tolerated. When it succeeds, its flags are cached for later
        // passes.
        val info = try { fetchRoomState(rid).also { RoomKind.saveFlags(rid, it.first, it.second) } } catch (_: Exception) { null }
        // Cached flags stand in when the live state fetch failed.
        val flags = info?.let { it.first to it.second } ?: RoomKind.cachedFlags(rid)
        // The kind is decided from the member count, the state's third value, the second flag,
        // whether any flags exist, and whether the room is in the direct set. The decision is also
        // stored.
        val kind = RoomKind.decideAndStore(rid, members.size, info?.third.orEmpty(), flags?.second == true, false, flags != null, rid in direct)
        // The preview is the last message's body or an empty string. otherId is the first member
        // that is not the current user, or an empty string.
        RoomItem(rid, Api.roomNameCached(rid), last?.optJSONObject("content")?.optString("body").orEmpty(), ts, members.values.toList(),
            group = kind == RoomKind.GROUP, otherId = members.keys.firstOrNull { it != Api.userId }.orEmpty(),
            memberIds = members.keys.toList(), memberCount = members.size)
    }.sortedWith(ByTsDescending())
}
