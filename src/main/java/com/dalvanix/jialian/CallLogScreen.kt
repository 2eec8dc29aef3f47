/*
 * Reads the call history saved as a JSON array under the "call_log" key of the "rain" shared
 * preferences and shows it as a list of tappable rows. loadCallLog turns each JSON object into a
 * CallLog, and CallLogScreen loads that list once, then shows either an empty-state hint or one
 * row per entry. Tapping a row calls Call.start with that entry's room, peer and video flag.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ====== 通话记录屏 ======
fun loadCallLog(ctx: Context): List<CallLog> = try {
    // A missing key falls back to "[]", which gives an empty list. Any parse error, including one
    // element that is not an object, sends the whole load to the catch, so the screen shows no
    // entries at all.
    val arr = org.json.JSONArray(ctx.getSharedPreferences("rain", 0).getString("call_log", "[]") ?: "[]")
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // Missing fields come back as "", false or 0, so an entry saved without "room" still loads
        // but has a blank room.
        CallLog(o.optString("peer"), o.optBoolean("video"), o.optBoolean("outgoing"), o.optLong("ts"), o.optLong("dur"), o.optBoolean("connected"), o.optString("room"))
    }
} catch (_: Exception) { emptyList() }

@Composable
fun CallLogScreen(onBack: () -> Unit) {
    HideBottomBar()
    BackHandler { onBack() }
    val ctx = LocalContext.current
    // The list is read once and kept by remember, so a call logged while this screen stays open
    // shows up only after the screen is composed again.
    val logs = remember { mutableStateOf(loadCallLog(ctx)) }
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("通话记录", onBack)
        if (logs.value.isEmpty()) {
            Column(Modifier.fillMaxWidth().padding(top = 120.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("还没有通话记录", color = TextGray, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text("在聊天里点「＋ → 通话」就能打语音/视频", color = TextGray, fontSize = 14.sp)
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
                items(logs.value.size) { i ->
                    val e = logs.value[i]
                    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Palette.card).clickable {
                      // A tap does nothing for rows with a blank room, and does nothing on any row
                      // while Call.state is not 0.
                      if (e.room.isNotBlank() && Call.state.value == 0) Call.start(ctx, e.room, e.peer, e.video)
                    }.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(e.peer, 44)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(e.peer, color = Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(3.dp))
                            val icon = (if (e.video) "视频" else "语音") + (if (e.outgoing) "呼出" else "呼入")
                            // dur is split into minutes and seconds, so 125 shows as "02:05" and
                            // 6000 shows as "100:00". Unconnected calls show a missed label
                            // instead, picked by direction.
                            val info = if (e.connected) icon + " · " + String.format("%02d:%02d", e.dur / 60, e.dur % 60)
                                       else icon + " · " + (if (e.outgoing) "对方未接" else "未接")
                            Text(info, color = if (e.connected) TextGray else dangerRed, fontSize = 12.sp)
                        }
                        Text(shortTime(e.ts), color = TextGray, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }
}
