package com.dalvanix.jialian

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.math.abs

@Composable
fun ListenScreen(roomId: String, title: String, initialUrl: String, initialPos: Long, initialPlaying: Boolean, isHost: Boolean, onClose: () -> Unit) {
    // Back only closes the screen, while the exit button also stops the player.
    BackHandler(true) { onClose() }
    val ctx = LocalContext.current
    val playing = remember { mutableStateOf(initialPlaying) }
    val note = remember { mutableStateOf(if (isHost) "你是主持人，好友会跟着你的进度" else "已加入，正在同步进度") }
    val tick = remember { mutableStateOf(0) }   // 进度条/按钮状态刷新用
    val memberCount = remember { mutableStateOf(1) }

    // 进入即按传入的 url 和位置开始播放
    LaunchedEffect(initialUrl) {
        MusicPlayer.play(ctx, initialUrl, initialPos)
    }
    // 进度条每秒刷新
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.value = tick.value + 1 } }

    // 主持人：把 进度/播放状态/url 定期推到房间事件流，好友订阅后跟上；host 拖动/播放暂停操作也立即推。
    LaunchedEffect(isHost) { if (!isHost) return@LaunchedEffect; while (true) {
        // The host pushes every 5 s, while guests poll every 3 s.
        sendSync(title, initialUrl, roomId); delay(5_000)
    } }
    // 好友：轮询房间里最新的听歌同步事件，跟上主持人的进度
    LaunchedEffect(isHost) { if (isHost) return@LaunchedEffect; while (true) { try {
        // Fetch or parse failures are swallowed, and the next attempt comes 3 s later.
        val evs = withContext(Dispatchers.IO) { Api.fetchEvents(roomId) }
        var best: JSONObject? = null; var bestTs = 0L
        for (i in 0 until evs.length()) { val e = evs.optJSONObject(i) ?: continue; val c = e.optJSONObject("content") ?: continue
            // Keeps only the newest rain.listen event from someone else, by origin_server_ts. Our
            // own events are ignored, and entries without content are skipped.
            if (c.optString("msgtype") == "rain.listen" && e.optString("sender") != Api.userId) { val ts = e.optLong("origin_server_ts", 0); if (ts > bestTs) { bestTs = ts; best = c } } }
        if (best != null) {
            // geo is read as "pos|playing|loop". Missing or unparsable parts fall back to position
            // 0, paused and no loop.
            val parts = best!!.optString("geo", "").split("|")
            val mPos = parts.getOrNull(0)?.toLongOrNull() ?: 0L; val mPlay = parts.getOrNull(1) == "1"
            MusicPlayer.loop = parts.getOrNull(2) == "1"
            MusicPlayer.loop = parts.getOrNull(2) == "1"
            // Position advances by event age only while the host is playing. For example, mPos
            // 30000 with an event 4000 ms old gives tgt 34000. coerceAtLeast(0) keeps a local
            // clock behind the server from pulling the target back.
            val age = (if (mPlay) (System.currentTimeMillis() - bestTs) else 0L).coerceAtLeast(0)
            val tgt = mPos + age
            // 偏差小于 1.5s 时不 seek，让它自然走
            if (abs(MusicPlayer.pos() - tgt) > 1500) MusicPlayer.seekTo(tgt)
            // Playback restarts only on a paused-to-playing change. It uses the event's url, or
            // initialUrl when the event has none.
            if (mPlay && !MusicPlayer.playing) { val u = best!!.optString("url", initialUrl); MusicPlayer.play(ctx, u, tgt) }
            else if (!mPlay && MusicPlayer.playing) MusicPlayer.pause()
            // Seeing any host event sets the count to 2. It is never raised above that.
            playing.value = mPlay; memberCount.value = 2
            note.value = "已同步 · 主持人在第 ${fmtMusicDur(tgt)}"
        }
    } catch (e: Exception) {} ; delay(3_000) } }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("一起听", onClose)
        Column(Modifier.fillMaxWidth().weight(1f).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(Modifier.height(30.dp))
            Box(Modifier.size(160.dp).clip(RoundedCornerShape(16.dp)).background(Color(0xFF3A7BD5)), contentAlignment = Alignment.Center) { Text("♪", color = Color.White, fontSize = 64.sp) }
            Spacer(Modifier.height(18.dp))
            Text(title, color = Palette.text, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(6.dp))
            Text(note.value, color = textGray, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
            // 进度条 + 时间
            val drag = remember { mutableStateOf<Float?>(null) }
            // Keyed on tick, so the position is re-read each second and after every control
            // action.
            val pos = remember(tick.value) { MusicPlayer.pos() }
            val shown = drag.value ?: pos.toFloat()
            // Range max is at least 1 so the range is never empty while duration is unknown. The
            // drag value overrides the refreshed position, and seeking happens only on release.
            Slider(value = shown, onValueChange = { drag.value = it }, valueRange = 0f..maxOf(MusicPlayer.durationMs, 1L).toFloat(), onValueChangeFinished = { drag.value?.let { MusicPlayer.seekTo(it.toLong()) }; drag.value = null; if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1 }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text(fmtMusicDur((drag.value ?: shown).toLong()), color = textGray, fontSize = 12.sp)
                Text(fmtMusicDur(MusicPlayer.durationMs), color = textGray, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            // 播放控制：播放/暂停/循环
            Row(Modifier, Arrangement.spacedBy(24.dp), Alignment.CenterVertically) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(32.dp)).background(weChatGreen).clickable {
                    // Resume always uses initialUrl, not a url from a sync event.
                    if (MusicPlayer.playing) { MusicPlayer.pause(); playing.value = false } else { MusicPlayer.play(ctx, initialUrl, MusicPlayer.pos()); playing.value = true }
                    if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1
                }, contentAlignment = Alignment.Center) { Text(if (MusicPlayer.playing) "❚❚" else "▶", color = Color.White, fontSize = 22.sp) }
                Text(if (MusicPlayer.loop) "🔁" else "➡", color = if (MusicPlayer.loop) weChatGreen else textGray, fontSize = 22.sp, modifier = Modifier.clickable { MusicPlayer.loop = !MusicPlayer.loop; if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1 }.padding(8.dp))
            }
            Spacer(Modifier.height(20.dp))
            Text("一起听的人：${memberCount.value}", color = textGray, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Text("退出一起听", color = Color(0xFFE64340), fontSize = 15.sp, modifier = Modifier.clickable { MusicPlayer.stop(); onClose() }.padding(12.dp))
        }
    }
}
