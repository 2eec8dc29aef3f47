package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun NewFriendsScreen(myId: String, onBack: () -> Unit, onOpenCard: (String) -> Unit) {
    HideBottomBar()
    // The system back gesture leaves through the same onBack as the top bar.
    BackHandler(onBack = onBack)
    val scope = rememberCoroutineScope()
    var items by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    suspend fun reload() {
        loading = true
        val outObj = apiCall("friends", JSONObject().put("do", "pending_in").put("myId", myId))
        // A reply without an "items" array shows as the empty state rather than an error.
        items = outObj.optJSONArray("items")?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) } } ?: emptyList()
        loading = false
    }
    // Keyed on myId, so a different user refetches their own pending requests.
    LaunchedEffect(myId) { reload() }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("新的朋友", onBack)
        // loading is tested first, so each reload, including the one after a button tap, replaces
        // the list with the loading text until the call returns.
        when {
            loading -> Text("加载中…", color = Color(0xFF8A8A8A), modifier = Modifier.padding(20.dp), fontSize = 14.sp)
            items.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 100.dp), horizontalAlignment = Alignment.CenterHorizontally) { Text("没有新的朋友申请", color = Color(0xFF8A8A8A), fontSize = 15.sp) }
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(items) { item ->
                    val fid = item.optLong("friendshipId")
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Falls back from the avatar to the name, then to "?".
                        Avatar(item.optString("avatar", item.optString("name", "?")), 48)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(item.optString("name", "?"), color = Palette.fg_e6_or_33, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Text("请求添加你为好友", color = Palette.fg_99, fontSize = 13.sp)
                        }
                        Row {
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.bg_2a).clickable { onOpenCard(item.optString("friendId")) }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("看看", color = Palette.fg_99, fontSize = 13.sp) }
                            Spacer(Modifier.width(6.dp))
                            // runCatching swallows a failed reject, and reload() runs either way,
                            // so the row disappears only if the server no longer lists it as
                            // pending.
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.bg_2a).clickable { scope.launch { runCatching { apiCall("friends", JSONObject().put("do", "respond").put("friendshipId", fid).put("myId", myId).put("action", "reject")) }; reload() } }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("忽略", color = Palette.fg_99, fontSize = 13.sp) }
                            Spacer(Modifier.width(6.dp))
                            // Same flow as reject: a failed accept leaves the request in the list
                            // after the reload.
                            Box(Modifier.clip(RoundedCornerShape(10.dp)).background(Palette.accent_or_2f).clickable { scope.launch { runCatching { apiCall("friends", JSONObject().put("do", "respond").put("friendshipId", fid).put("myId", myId).put("action", "accept")) }; reload() } }.padding(horizontal = 12.dp, vertical = 6.dp)) { Text("通过", color = Palette.fg_f5_or_dd, fontSize = 13.sp) }
                        }
                    }
                }
            }
        }
    }
}
