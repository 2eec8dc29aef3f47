/*
 * Provides the Compose screens for picking and sending local music, listening together in a room,
 * and showing a music card in chat. Every screen drives one shared MusicPlayer object through its
 * url, title, artist, queue, qIndex, loop and playing fields and its play, playUri, pause, seekTo
 * and stop calls. The picker scans tracks with MusicLib once permission is granted, then filters
 * them by search text or tab. A tap plays the track locally, records it as recent, and sends it to
 * the room. In the listen screen the host pushes sync events every five seconds and after each
 * control change, while a guest polls room events every three seconds and seeks to the newest host
 * position it finds.
 */
package com.dalvanix.jialian

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import kotlin.math.abs
import android.content.Context
import androidx.compose.foundation.layout.widthIn
import kotlin.text.isBlank

// 本地音乐选择页：权限申请、搜索框、标签、曲目列表和底部播放条
@Composable
fun MusicPickerScreen(roomId: String, onClose: () -> Unit, onSent: () -> Unit) {
    // System back closes the picker through onClose and does not stop playback.
    BackHandler { onClose() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds the whole scan result, replaced in one step by loadAll or the first effect; the search
    // filter and the empty-state message both read it.
    var allTracks by remember { mutableStateOf<List<Track>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) } // 0 全部 1 我喜欢 2 最近
    var likedTick by remember { mutableStateOf(0) } // 喜欢/最近有变化时触发重组
    var loading by remember { mutableStateOf(true) }
    // Null means no send is running, and both tap paths check it before starting; because it is
    // cleared in a finally block, a failed send unlocks the rows again.
    var sending by remember { mutableStateOf<Long?>(null) } // 正在发送的曲目 id（防连点）
    // 进度条 + 本地播放
    var queue by remember { mutableStateOf<List<Track>>(emptyList()) }
    var qIdx by remember { mutableStateOf(-1) }
    // On API 33 and above audio needs READ_MEDIA_AUDIO; older releases fall back to
    // READ_EXTERNAL_STORAGE.
    val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    // Checked once at first composition; after that only the permission launcher's result changes
    // it.
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED)
    }
    // Scans on the IO dispatcher and assigns the result on the caller's context, then clears
    // loading so the list or the empty message can show.
    suspend fun loadAll() { allTracks = withContext(Dispatchers.IO) { MusicLib.load(context) }; loading = false }
    // On denial loading is cleared with allTracks still empty, so the screen shows the no-music
    // message that mentions the audio permission.
    val reqLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        if (it) scope.launch { loadAll() } else loading = false
    }
    // Runs once: asks for permission if it is missing, otherwise scans at once with the same steps
    // as loadAll.
    LaunchedEffect(Unit) {
        if (!granted) reqLauncher.launch(perm)
        else { allTracks = withContext(Dispatchers.IO) { MusicLib.load(context) }; loading = false }
    }
    var tick by remember { mutableStateOf(0) } // 每秒刷新进度条
    // 进度条每秒刷新
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }

    // The match ignores case on title or artist, so the query "lo" keeps a title such as "Hello";
    // a blank query keeps every track.
    val source = if (query.isBlank()) allTracks
        else allTracks.filter { it.title.contains(query, true) || it.artist.contains(query, true) }
    // Liked and recent lists are read again only when the tab or likedTick changes, and the search
    // query does not filter them.
    val liked = remember(tab, likedTick) { MusicFavs.liked(context) }
    // Uri strings make the per-row liked check a set lookup, not a list scan.
    val likedSet = remember(liked) { liked.map { it.uri.toString() }.toSet() }
    val recent = remember(tab, likedTick) { MusicFavs.recent(context) }
    // Tab 1 shows liked, tab 2 shows recent, and any other value shows the filtered scan.
    val shown = when (tab) { 1 -> liked; 2 -> recent; else -> source }

    // Stacks the top bar, search box, tabs, then the list or a placeholder, and last the player
    // bar when a track is loaded.
    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("本地音乐", onClose)
        // 搜索框（只筛已扫到的曲目）
        Row(Modifier.fillMaxWidth().background(Palette.bg).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card)
                .padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("⌕", color = textGray, fontSize = 17.sp)
                Spacer(Modifier.width(6.dp))
                // The decoration box draws the hint only while the query is empty; inner() always
                // draws the editable text on top.
                BasicTextField(value = query, onValueChange = { query = it }, modifier = Modifier.weight(1f),
                    textStyle = TextStyle(color = Palette.text, fontSize = 14.sp), singleLine = true,
                    decorationBox = { inner ->
                        if (query.isEmpty()) Text("搜索歌曲 / 歌手", color = textGray, fontSize = 14.sp)
                        inner()
                    })
            }
        }
        // 三个标签（全部 / 我喜欢 / 最近）
        Row(Modifier.fillMaxWidth().background(Palette.bg).padding(horizontal = 12.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Tapping a tab sets tab, which both switches shown and re-keys the liked and recent
            // reads above.
            listOf("全部" to 0, "我喜欢" to 1, "最近播放" to 2).forEach { (name, idx) ->
                Text(name, color = if (tab == idx) weChatGreen else textGray, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (tab == idx) Palette.card else Color.Transparent)
                        .clickable { tab = idx }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
        // Loading wins over every other state, so no empty message flashes before the first scan
        // finishes.
        if (loading) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("正在读取本地音乐…", color = textGray, fontSize = 14.sp) }
        else if (shown.isEmpty()) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            // With no scanned tracks at all the hint blames permission or storage; otherwise the
            // current tab or filter is empty, for example a liked tab with no likes.
            Text(if (allTracks.isEmpty()) "手机里没有找到音乐\n（需要「音频」权限，或先把歌放进手机）" else "没有匹配的歌曲",
                color = textGray, fontSize = 14.sp, textAlign = TextAlign.Center)
        } else {
            // weight(1f) lets the list take the leftover height so the player bar stays at the
            // bottom.
            LazyColumn(Modifier.fillMaxSize().weight(1f).background(Palette.card)) {
                // Rows are built by index, so i is the position in shown that becomes the queue
                // index; a row is highlighted when MusicPlayer.url equals its uri string.
                items(shown.size) { i ->
                    val t = shown[i]; val playing = MusicPlayer.url == t.uri.toString()
                    val isLiked = t.uri.toString() in likedSet
                    Row(Modifier.fillMaxWidth()
                        .background(if (playing) MusicPlayer.jiaSelBg else Palette.card)
                        .clickable(enabled = sending == null) {
                            // Repeats the sending check because enabled is read at composition and
                            // a second tap could come in before recomposition.
                            if (sending != null) return@clickable
                            // The id marks this row as sharing, so it shows the upload icon and
                            // label, and it locks every other row.
                            sending = t.id
                            // Saves shown as it is at tap time, so later search or tab changes do
                            // not alter what previous and next step through.
                            queue = shown; qIdx = i; MusicPlayer.queue = shown; MusicPlayer.qIndex = i // 记下当前列表，进度条、通知上下首用
                            // 先记入最近播放
                            MusicFavs.addRecent(context, t)
                            // 本地先播
                            MusicPlayer.title = t.title; MusicPlayer.artist = t.artist
                            // Playback starts at once on the device, before and apart from the
                            // upload to the room.
                            MusicPlayer.playUri(context, t.uri)
                            // Bumping tick makes the bottom bar read the new position right away,
                            // without waiting for the one-second loop.
                            tick++
                            scope.launch {
                                // onSent runs only if sendMusicToRoom returns normally, but
                                // finally clears sending either way.
                                try { sendMusicToRoom(roomId, t, context); onSent() }
                                finally { sending = null }
                            }
                        }.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // True only for the row whose send is in flight, which switches its icon
                        // and its action label.
                        val sharing = sending == t.id
                        // Uses the cached cover when one exists for this uri; otherwise it shows
                        // an icon that turns into an upload cloud while sharing.
                        if (MusicArtCache.get(t.uri.toString()) != null) {
                            // 封面缓存命中时直接显示
                            androidx.compose.foundation.Image(
                                bitmap = MusicArtCache.get(t.uri.toString())!!.asImageBitmap(), contentDescription = null,
                                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
                        } else Icon(if (sharing) Icons.Default.CloudUpload else Icons.Default.MusicNote, null,
                            tint = if (sharing) weChatGreen else Palette.amber, modifier = Modifier.size(34.dp))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(t.title, color = if (playing) Palette.amber else Palette.text, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Artist and duration share one line, with the duration formatted by
                            // fmtMusicDur, for example 125000 ms as 2:05.
                            Text("${t.artist}  ${fmtMusicDur(t.duration)}", color = textGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // 喜欢按钮（实心=已喜欢，点击切换）
                        Icon(if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "喜欢", tint = if (isLiked) weChatGreen else textGray, modifier = Modifier.size(22.dp)
                                .clickable { MusicFavs.toggleLike(context, t); likedTick++ })
                        Spacer(Modifier.width(8.dp))
                        // This label runs the same play-and-send steps as the row tap, guarded by
                        // the same sending check.
                        Text(if (sharing) "发送中…" else "播放/重播", color = weChatGreen, fontSize = 12.sp,
                            modifier = Modifier.clickable { if (sending == null) {
                                sending = t.id
                                queue = shown; qIdx = i; MusicPlayer.queue = shown; MusicPlayer.qIndex = i
                                MusicFavs.addRecent(context, t)
                                MusicPlayer.title = t.title; MusicPlayer.artist = t.artist
                                MusicPlayer.playUri(context, t.uri)
                                tick++
                                scope.launch { try { sendMusicToRoom(roomId, t, context); onSent() } finally { sending = null } }
                            } }.padding(horizontal = 6.dp))
                    }
                }
            }
        }
        // 进度条播放器（有曲目时贴底显示）
        if (MusicPlayer.url.isNotBlank()) {
            // Holds the thumb value while the user drags; null means the slider follows the live
            // position.
            var dragMs by remember { mutableStateOf<Float?>(null) }
            // The position is read again only when tick changes, once a second or after a control
            // tap.
            val posMs = remember(tick) { MusicPlayer.pos() }
            Column(Modifier.fillMaxWidth().background(Palette.cardAlt).padding(horizontal = 14.dp, vertical = 8.dp)) {
                val v = dragMs ?: posMs.toFloat()
                // coerceAtLeast(1) keeps the range from collapsing to 0..0 while the duration is
                // still unknown or zero.
                Slider(value = v, onValueChange = { dragMs = it }, valueRange = 0f..MusicPlayer.durationMs.coerceAtLeast(1).toFloat(),
                    onValueChangeFinished = { dragMs?.let { MusicPlayer.seekTo(it.toLong()) }; dragMs = null; tick++ })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${fmtMusicDur(v.toLong())} / ${fmtMusicDur(MusicPlayer.durationMs)}", color = textGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text("⏮", modifier = Modifier.clickable {
                        // Moves back only when an earlier item exists, so index 0 does nothing;
                        // local and player indexes, title and artist are all updated before
                        // playUri.
                        if (qIdx > 0) { qIdx -= 1; MusicPlayer.qIndex = qIdx; MusicPlayer.title = queue[qIdx].title; MusicPlayer.artist = queue[qIdx].artist; MusicPlayer.playUri(context, queue[qIdx].uri); tick++ }
                    }.padding(horizontal = 8.dp), color = Palette.text, fontSize = 17.sp)
                    Text(if (MusicPlayer.playing) "❚❚" else "▶", modifier = Modifier.clickable {
                        // Resume replays the current url from the player's own position, since a
                        // paused player keeps its url.
                        if (MusicPlayer.playing) MusicPlayer.pause() else MusicPlayer.play(context, MusicPlayer.url, MusicPlayer.pos())
                        tick++
                    }.padding(horizontal = 10.dp), color = weChatGreen, fontSize = 17.sp)
                    Text("⏭", modifier = Modifier.clickable {
                        // Moves forward only when qIdx is valid and not the last item, so with 3
                        // items index 2 stops there.
                        if (qIdx >= 0 && qIdx + 1 < queue.size) { qIdx += 1; MusicPlayer.qIndex = qIdx; MusicPlayer.title = queue[qIdx].title; MusicPlayer.artist = queue[qIdx].artist; MusicPlayer.playUri(context, queue[qIdx].uri); tick++ }
                    }.padding(horizontal = 8.dp), color = Palette.text, fontSize = 17.sp)
                    // Flips the player's loop flag; the icon and colour follow it at the next
                    // tick.
                    Text(if (MusicPlayer.loop) "🔁" else "➡", modifier = Modifier.clickable { MusicPlayer.loop = !MusicPlayer.loop; tick++ }.padding(horizontal = 8.dp), color = if (MusicPlayer.loop) weChatGreen else textGray, fontSize = 17.sp)
                    // Stop is the one control that does not play; the bar still needs
                    // MusicPlayer.url to be non-blank to show.
                    Text("停止", modifier = Modifier.clickable { MusicPlayer.stop(); tick++ }.padding(6.dp), color = textGray, fontSize = 14.sp)
                }
            }
        }
    }
}

/**
 * Each helper below only reads or writes the value of the MutableState it is given.
 */
private fun readTrackListState(state: MutableState<List<Track>>) = state.value
private fun readStringState(state: MutableState<String>) = state.value
private fun readPageIndexState(state: MutableState<Int>) = state.value
private fun writePageIndexState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelectedIndexState(state: MutableState<Int>) = state.value
private fun writeSelectedIndexState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlagState(state: MutableState<Boolean>) = state.value
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDurationState(state: MutableState<Long?>) = state.value
private fun readCountState(state: MutableState<Int>) = state.value
private fun writeCountState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readEnabledState(state: MutableState<Boolean>) = state.value
private fun writeEnabledState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOffsetState(state: MutableState<Int>) = state.value
private fun writeOffsetState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readVolumeState(state: MutableState<Float?>) = state.value
/**
 * Whole seconds are split into minutes and two-digit seconds: 125000 ms gives 2:05, negative input
 * gives 0:00, and minutes never roll into hours, so 3725000 ms gives 62:05.
 */
fun fmtMusicDur(ms: Long): String { val t = (ms / 1000).toInt().coerceAtLeast(0); return "${t / 60}:${(t % 60).toString().padStart(2, '0')}" }

@Composable
fun ListenScreen(roomId: String, title: String, initialUrl: String, initialPos: Long, initialPlaying: Boolean, isHost: Boolean, onClose: () -> Unit) {
    // Back only closes the screen and keeps playback going, unlike the exit label, which stops it
    // first.
    BackHandler(true) { onClose() }
    val ctx = LocalContext.current
    // initialPlaying only seeds this local flag; the play button's icon reads MusicPlayer.playing
    // instead.
    val playing = remember { mutableStateOf(initialPlaying) }
    val note = remember { mutableStateOf(if (isHost) "你是主持人，好友会跟着你的进度" else "已加入，正在同步进度") }
    val tick = remember { mutableStateOf(0) }   // 进度条/按钮状态刷新用
    // Starts at 1 and becomes 2 once a guest sees a host sync event; no other count is ever made.
    val memberCount = remember { mutableStateOf(1) }

    // 进入即按传入的 url 和位置开始播放
    LaunchedEffect(initialUrl) {
        // Keyed on initialUrl, so a new url restarts playback at initialPos whatever
        // initialPlaying says.
        MusicPlayer.play(ctx, initialUrl, initialPos)
    }
    // 进度条每秒刷新
    LaunchedEffect(Unit) { while (true) { delay(1000); tick.value = tick.value + 1 } }

    // 主持人：把 进度/播放状态/url 定期推到房间事件流，好友订阅后跟上；host 拖动/播放暂停操作也立即推。
    LaunchedEffect(isHost) { if (!isHost) return@LaunchedEffect; while (true) {
        // Only the host reaches this loop, sending a sync every 5 seconds until the screen leaves
        // composition.
        sendSync(title, initialUrl, roomId); delay(5_000)
    } }
    // 好友：轮询房间里最新的听歌同步事件，跟上主持人的进度
    LaunchedEffect(isHost) { if (isHost) return@LaunchedEffect; while (true) { try {
        // Guests fetch room events on the IO dispatcher; any exception in the pass is swallowed,
        // and the loop tries again after the 3-second delay.
        val evs = withContext(Dispatchers.IO) { Api.fetchEvents(roomId) }
        // Keeps the content of the newest matching event, judged by origin_server_ts, starting
        // from timestamp 0.
        var best: JSONObject? = null; var bestTs = 0L
        for (i in 0 until evs.length()) { val e = evs.optJSONObject(i) ?: continue; val c = e.optJSONObject("content") ?: continue
            // Only rain.listen messages from other users count, so the guest never follows its own
            // events.
            if (c.optString("msgtype") == "rain.listen" && e.optString("sender") != Api.userId) { val ts = e.optLong("origin_server_ts", 0); if (ts > bestTs) { bestTs = ts; best = c } } }
        if (best != null) {
            // The geo field carries position, playing flag and loop flag joined by "|", such as
            // "42000|1|0"; a missing or bad part gives 0 or false.
            val parts = best.optString("geo", "").split("|")
            val mPos = parts.getOrNull(0)?.toLongOrNull() ?: 0L; val mPlay = parts.getOrNull(1) == "1"
            MusicPlayer.loop = parts.getOrNull(2) == "1"
            // While the host is playing, the time since the event was stamped is added on; a
            // negative gap from clock skew is clamped to 0.
            val age = (if (mPlay) (System.currentTimeMillis() - bestTs) else 0L).coerceAtLeast(0)
            // For example, a 42000 ms position stamped 2000 ms ago while playing gives a target of
            // 44000 ms; when paused the target stays at 42000.
            val tgt = mPos + age
            // 偏差小于 1.5s 时不 seek，让它自然走
            if (abs(MusicPlayer.pos() - tgt) > 1500) MusicPlayer.seekTo(tgt)
            // Starts playback only when the host plays and this device does not, using the event's
            // url with initialUrl as the fallback.
            if (mPlay && !MusicPlayer.playing) { val u = best.optString("url", initialUrl); MusicPlayer.play(ctx, u, tgt) }
            else if (!mPlay && MusicPlayer.playing) MusicPlayer.pause()
            // Mirrors the host's play state and assumes one other listener.
            playing.value = mPlay; memberCount.value = 2
            note.value = "已同步 · 主持人在第 ${fmtMusicDur(tgt)}"
        }
    } catch (e: Exception) {} ; delay(3_000) } }

    // Lays out the top bar, then a centred column with art, title, status note, slider, controls
    // and exit.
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
            // Re-read on each tick, as in the picker's bar, so the slider moves once a second.
            val pos = remember(tick.value) { MusicPlayer.pos() }
            val shown = drag.value ?: pos.toFloat()
            // When a drag ends the player seeks, and the host pushes a sync at once so guests do
            // not wait up to five seconds.
            Slider(value = shown, onValueChange = { drag.value = it }, valueRange = 0f..maxOf(MusicPlayer.durationMs, 1L).toFloat(), onValueChangeFinished = { drag.value?.let { MusicPlayer.seekTo(it.toLong()) }; drag.value = null; if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1 }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                // Shows the dragged value while dragging, otherwise the live position.
                Text(fmtMusicDur((drag.value ?: shown).toLong()), color = textGray, fontSize = 12.sp)
                Text(fmtMusicDur(MusicPlayer.durationMs), color = textGray, fontSize = 12.sp)
            }
            Spacer(Modifier.height(16.dp))
            // 播放控制：播放/暂停/循环
            Row(Modifier, Arrangement.spacedBy(24.dp), Alignment.CenterVertically) {
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(32.dp)).background(weChatGreen).clickable {
                    // Resuming always plays initialUrl from the player's current position.
                    if (MusicPlayer.playing) { MusicPlayer.pause(); playing.value = false } else { MusicPlayer.play(ctx, initialUrl, MusicPlayer.pos()); playing.value = true }
                    // Only the host broadcasts the new state; a guest's change holds until the
                    // next poll brings the host's state back.
                    if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1
                }, contentAlignment = Alignment.Center) { Text(if (MusicPlayer.playing) "❚❚" else "▶", color = Color.White, fontSize = 22.sp) }
                // Guests take loop from the third geo part, so the host sends a sync after
                // flipping it.
                Text(if (MusicPlayer.loop) "🔁" else "➡", color = if (MusicPlayer.loop) weChatGreen else textGray, fontSize = 22.sp, modifier = Modifier.clickable { MusicPlayer.loop = !MusicPlayer.loop; if (isHost) sendSync(title, initialUrl, roomId); tick.value = tick.value + 1 }.padding(8.dp))
            }
            Spacer(Modifier.height(20.dp))
            Text("一起听的人：${memberCount.value}", color = textGray, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Stops playback before closing, so leaving this way silences the track for this
            // device.
            Text("退出一起听", color = dangerRed, fontSize = 15.sp, modifier = Modifier.clickable { MusicPlayer.stop(); onClose() }.padding(12.dp))
        }
    }
}

/**
 * 聊天里的音乐卡片：点卡片播放，点「一起听」触发一起听。
 */
@Composable
fun MusicCard(m: ChatMsg, onPlay: () -> Unit, onTogether: () -> Unit) {
    // The whole bubble plays on tap; its colour depends on whether the message is the user's own.
    Row(
        Modifier
            .widthIn(max = 260.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (m.mine) Palette.bubbleMine else Palette.bubbleOther)
            .clickable { onPlay() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed cover tile with a note glyph; no real artwork is loaded here.
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF3A7BD5)),
            contentAlignment = Alignment.Center
        ) { Text("♪", color = Color.White, fontSize = 22.sp) }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The message text is used as the title and cut to one line.
            Text(
                m.text,
                color = if (m.mine) Color(0xFF111111) else Palette.text,
                fontSize = 14.sp,
                maxLines = 1
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The message duration goes through the same m:ss formatter as the picker.
                Text(
                    fmtMusicDur(m.duration),
                    color = textGray,
                    fontSize = 12.sp
                )
                Spacer(Modifier.width(8.dp))
                // Its own clickable takes the tap, so pressing this label starts listening
                // together without also playing through the card.
                Text(
                    "一起听",
                    color = Palette.blueBright,
                    fontSize = 12.sp,
                    modifier = Modifier
                        .clickable { onTogether() }
                        .padding(vertical = 2.dp)
                )
            }
        }
    }
}

/** 在当前聊天里内联播放；同一首正在播放时则暂停。 */
fun playMusicInline(ctx: Context, url: String) {
    // A blank url is ignored, so nothing is stopped or started.
    if (url.isBlank()) return
    // Pauses only when this same url is already playing; a different url, or the same one while
    // paused, goes to MusicPlayer.play.
    if (MusicPlayer.url == url && MusicPlayer.playing) {
        MusicPlayer.pause()
    } else {
        MusicPlayer.play(ctx, url)
    }
}

// 选曲页的状态写入
private fun musicPickerSetTracks(s: MutableState<List<Track>>, v: List<Track>) {
    // Each of these setters only writes the given value into its MutableState.
    s.value = v
}
private fun musicPickerSetQuery(s: MutableState<String>, v: String) {
    s.value = v
}
private fun musicPickerSetDuration(s: MutableState<Long>, v: Long) {
    s.value = v
}
private fun musicPickerSetResults(s: MutableState<List<Track>>, v: List<Track>) {
    s.value = v
}
private fun musicPickerSetVolume(s: MutableState<Float>, v: Float) {
    s.value = v
}

// 聆听页的状态写入
private fun listenSetProgress(s: MutableState<Float>, v: Float) {
    // Like the picker setters, these only assign the value to the state.
    s.value = v
}
private fun listenSetQuery(s: MutableState<String>, v: String) {
    s.value = v
}
