/*
 * Provides the message-action UI and its helpers: a dialog of horizontally scrolling action
 * buttons, a room picker for forwarding, and functions that store favorites and reminders as JSON
 * arrays in the "rain" SharedPreferences file or copy text to the clipboard. The dialogs only
 * report taps through callbacks, so the caller decides when to close them. Each storage helper
 * reads the whole array, changes it, and writes it back. Any exception is swallowed silently.
 */
package com.dalvanix.jialian

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import org.json.JSONArray
import org.json.JSONObject

/** 消息功能菜单（图标 + 可横向滚动） */
@Composable
fun MsgMenuOverlay(actions: List<MsgAction>, onDismiss: () -> Unit) {
    // An outside tap or back press calls onDismiss, but tapping an action only runs a.run(), so
    // closing the menu after an action is left to the action or the caller.
    Dialog(onDismissRequest = onDismiss) {
        Row(
            Modifier
                .widthIn(max = 370.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xF02C2C2C))
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each action takes a fixed 54 dp column. The row is capped at 370 dp with 8 dp of
            // horizontal padding, so six columns fit (362 / 54 ≈ 6.7) before the row scrolls.
            actions.forEach { a ->
                Column(
                    Modifier
                        .width(54.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { a.run() }
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Danger actions tint both the icon and the label red, and all others use
                    // light gray.
                    MsgIcon(
                        a.iconKind,
                        if (a.danger) Color(0xFFFF6B6B) else Color(0xFFEDEDED)
                    )
                    Spacer(Modifier.height(5.dp))
                    Text(
                        a.label, color = if (a.danger) Color(0xFFFF6B6B) else Color(0xFFEDEDED),
                        fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 1
                    )
                }
            }
        }
    }
}

@Composable
fun ForwardDialog(rooms: List<RoomItem>, onDismiss: () -> Unit, onPick: (RoomItem) -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 460.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Palette.card)
        ) {
            Text("转发给", color = Palette.text, fontSize = 17.sp,
                modifier = Modifier.fillMaxWidth().padding(16.dp))
            Divider(color = Palette.divider, thickness = 0.6.dp)
            LazyColumn(Modifier.fillMaxWidth()) {
                // A row tap calls onPick without closing the dialog.
                items(rooms) { r ->
                    Row(
                        Modifier.fillMaxWidth().clickable { onPick(r) }.padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Groups pass null as the third Avatar argument, and direct chats pass
                        // otherId.
                        Avatar(r.name, 40, if (r.isGroup) null else r.otherId)
                        Spacer(Modifier.width(12.dp))
                        // A blank room name shows a fixed fallback label instead of an empty row.
                        Text(r.name.ifBlank { "会话" }, color = Palette.text, fontSize = 15.sp)
                    }
                    Divider(color = Palette.divider, thickness = 0.6.dp)
                }
            }
            // Cancel calls the same onDismiss as an outside tap.
            Text("取消", color = textGray, fontSize = 15.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { onDismiss() }.padding(16.dp))
        }
    }
}

/** 收藏：全局 JSON 数组，新条目前插 */
fun addFavorite(ctx: Context, sender: String, text: String, url: String, category: String = "聊天") {
    try {
        val p = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        // Malformed stored JSON throws here and is caught, so nothing is written and the favorite
        // is lost.
        val arr = JSONArray(p.getString("favs", "[]") ?: "[]")
        // The default category is kept unless the caller passes a blank one. With category "" and
        // url "a.jpg", the entry gets "媒体", and with a blank url it gets "聊天".
        val cat = category.ifBlank { if (url.isNotBlank()) "媒体" else "聊天" }
        val obj = JSONObject().put("sender", sender).put("text", text).put("url", url)
            .put("ts", System.currentTimeMillis()).put("category", cat).put("tags", "")
        // The new entry is placed first and the old entries are copied after it, which keeps the
        // list newest-first. Duplicates are not checked and the size is unbounded.
        val newArr = JSONArray().put(obj)
        for (i in 0 until arr.length()) {
            newArr.put(arr[i])
        }
        p.edit().putString("favs", newArr.toString()).apply()
    } catch (e: Exception) {}
}

/** 提醒：存到 prefs 的 reminders 数组（roomId/text/due） */
fun addReminder(ctx: Context, roomId: String, text: String, delayMs: Long = 3600_000L) {
    try {
        val p = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        val arr = JSONArray(p.getString("reminders", "[]") ?: "[]")
        // Reminders are appended unsorted. Due is now plus delayMs, which defaults to one hour
        // (3,600,000 ms).
        arr.put(JSONObject().put("room", roomId).put("text", text)
            .put("due", System.currentTimeMillis() + delayMs))
        // apply() commits in memory at once and writes to disk in the background.
        p.edit().putString("reminders", arr.toString()).apply()
    } catch (e: Exception) {}
}

fun copyText(ctx: Context, text: String) {
    try {
        // Any failure here, including the cast, is ignored and the clipboard is left unchanged.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("rain", text))
    } catch (e: Exception) {}
}
