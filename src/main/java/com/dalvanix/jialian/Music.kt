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

// 本地音乐选择页：权限申请、搜索框、标签、曲目列表和底部播放条
@Composable
fun MusicPickerScreen(roomId: String, onClose: () -> Unit, onSent: () -> Unit) {
    BackHandler { onClose() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var allTracks by remember { mutableStateOf<List<Track>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) } // 0 全部 1 我喜欢 2 最近
    var likedTick by remember { mutableStateOf(0) } // 喜欢/最近有变化时触发重组
    var loading by remember { mutableStateOf(true) }
    // While non-null, every row ignores taps, so only one track is sent at a time.
    var sending by remember { mutableStateOf<Long?>(null) } // 正在发送的曲目 id（防连点）
    // 进度条 + 本地播放
    var queue by remember { mutableStateOf<List<Track>>(emptyList()) }
    var qIdx by remember { mutableStateOf(-1) }
    // From API 33, audio access needs READ_MEDIA_AUDIO; older releases use READ_EXTERNAL_STORAGE.
    val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO else Manifest.permission.READ_EXTERNAL_STORAGE
    var granted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED)
    }
    suspend fun loadAll() { allTracks = loadLocalTracks(context); loading = false }
    val reqLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        granted = it
        // On denial loading still ends, so allTracks stays empty and the "no music, needs
        // permission" message shows.
        if (it) scope.launch { loadAll() } else loading = false
    }
    LaunchedEffect(Unit) {
        if (!granted) reqLauncher.launch(perm)
        else { allTracks = withContext(Dispatchers.IO) { loadLocalTracks(context) }; loading = false }
    }
    // Bumped every second and after each player action; posMs is remembered on it, so each bump
    // re-reads MusicPlayer.pos().
    var tick by remember { mutableStateOf(0) } // 每秒刷新进度条
    // 进度条每秒刷新
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }

    // Case-insensitive match on title or artist. Only tab 0 uses it; the liked and recent tabs
    // show their lists unfiltered.
    val source = if (query.isBlank()) allTracks
        else allTracks.filter { it.title.contains(query, true) || it.artist.contains(query, true) }
    // Re-read from MusicFavs only when the tab changes or a heart is tapped; addRecent does not
    // bump likedTick, so the recent list refreshes on switching tabs.
    val liked = remember(tab, likedTick) { MusicFavs.liked(context) }
    // Rows check membership by URI string, matching how MusicPlayer.url is compared.
    val likedSet = remember(liked) { liked.map { it.uri.toString() }.toSet() }
    val recent = remember(tab, likedTick) { MusicFavs.recent(context) }
    val shown = when (tab) { 1 -> liked; 2 -> recent; else -> source }

    Column(Modifier.fillMaxSize().background(Palette.bg)) {
        TopBar("本地音乐", onClose)
        // 搜索框（只筛已扫到的曲目）
        Row(Modifier.fillMaxWidth().background(Palette.bg).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(6.dp)).background(Palette.card)
                .padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("⌕", color = textGray, fontSize = 17.sp)
                Spacer(Modifier.width(6.dp))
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
            listOf("全部" to 0, "我喜欢" to 1, "最近播放" to 2).forEach { (name, idx) ->
                Text(name, color = if (tab == idx) weChatGreen else textGray, fontSize = 14.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (tab == idx) Palette.card else Color.Transparent)
                        .clickable { tab = idx }.padding(horizontal = 14.dp, vertical = 6.dp))
            }
        }
        if (loading) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text("正在读取本地音乐…", color = textGray, fontSize = 14.sp) }
        else if (shown.isEmpty()) Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
            Text(if (allTracks.isEmpty()) "手机里没有找到音乐\n（需要「音频」权限，或先把歌放进手机）" else "没有匹配的歌曲",
                color = textGray, fontSize = 14.sp, textAlign = TextAlign.Center)
        } else {
            // weight(1f) lets the list take only the leftover height, keeping the player bar at
            // the bottom visible.
            LazyColumn(Modifier.fillMaxSize().weight(1f).background(Palette.card)) {
                items(shown.size) { i ->
                    val t = shown[i]; val playing = MusicPlayer.url == t.uri.toString()
                    val isLiked = t.uri.toString() in likedSet
                    Row(Modifier.fillMaxWidth()
                        .background(if (playing) MusicPlayer.jiaSelBg else Palette.card)
                        .clickable(enabled = sending == null) {
                            // Re-checks the guard inside the handler, because the clickable's
                            // enabled flag may not yet reflect a tap made in the same frame.
                            if (sending != null) return@clickable
                            sending = t.id
                            // Snapshots the list as shown at tap time, so ⏮/⏭ keep walking it even
                            // after the search text or tab changes.
                            queue = shown; qIdx = i // 记下当前列表，进度条上下首用
                            // 先记入最近播放
                            MusicFavs.addRecent(context, t)
                            // 本地先播
                            MusicPlayer.title = t.title; MusicPlayer.artist = t.artist
                            // Playback starts before the send coroutine, so the user hears the
                            // track without waiting for sendMusicToRoom.
                            MusicPlayer.playUri(context, t.uri)
                            tick++
                            scope.launch {
                                // onSent runs only if sendMusicToRoom returns normally; finally
                                // clears sending either way, so a failed send unlocks the list
                                // again.
                                try { sendMusicToRoom(roomId, t, context); onSent() }
                                finally { sending = null }
                            }
                        }.padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        val sharing = sending == t.id
                        // The cover appears only once MusicArtCache has an entry; otherwise a note
                        // icon, or an upload icon while sending.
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
                            Text("${t.artist}  ${fmtMusicDur(t.durMs)}", color = textGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // 喜欢按钮（实心=已喜欢，点击切换）
                        Icon(if (isLiked) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                            contentDescription = "喜欢", tint = if (isLiked) weChatGreen else textGray, modifier = Modifier.size(22.dp)
                                .clickable { if (isLiked) MusicFavs.unlike(context, t.uri) else MusicFavs.like(context, t); likedTick++ })
                        Spacer(Modifier.width(8.dp))
                        Text(if (sharing) "发送中…" else "播放/重播", color = weChatGreen, fontSize = 12.sp,
                            modifier = Modifier.clickable { if (sending == null) {
                                // Same sequence as tapping the row: lock, remember queue, add to
                                // recent, play locally, then send.
                                sending = t.id
                                queue = shown; qIdx = i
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
            // Holds the thumb position while dragging, so the once-a-second refresh doesn't pull
            // the thumb back mid-drag.
            var dragMs by remember { mutableStateOf<Float?>(null) }
            val posMs = remember(tick) { MusicPlayer.pos() }
            Column(Modifier.fillMaxWidth().background(Palette.cardAlt).padding(horizontal = 14.dp, vertical = 8.dp)) {
                val v = dragMs ?: posMs.toFloat()
                // coerceAtLeast(1) keeps the range non-empty when durationMs is 0, e.g. before the
                // length is known.
                Slider(value = v, onValueChange = { dragMs = it }, valueRange = 0f..MusicPlayer.durationMs.coerceAtLeast(1).toFloat(),
                    onValueChangeFinished = { dragMs?.let { MusicPlayer.seekTo(it.toLong()) }; dragMs = null; tick++ })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${fmtMusicDur(v.toLong())} / ${fmtMusicDur(MusicPlayer.durationMs)}", color = textGray, fontSize = 12.sp, modifier = Modifier.weight(1f))
                    Text("⏮", modifier = Modifier.clickable {
                        // qIdx is -1 until a track is picked from a list; > 0 keeps the step back
                        // inside queue.
                        if (qIdx > 0) { qIdx -= 1; MusicPlayer.qIndex = qIdx; MusicPlayer.title = queue[qIdx].title; MusicPlayer.artist = queue[qIdx].artist; MusicPlayer.playUri(context, queue[qIdx].uri); tick++ }
                    }.padding(horizontal = 8.dp), color = Palette.text, fontSize = 17.sp)
                    Text(if (MusicPlayer.playing) "❚❚" else "▶", modifier = Modifier.clickable {
                        // Resumes the current URL from the current position rather than from the
                        // start.
                        if (MusicPlayer.playing) MusicPlayer.pause() else MusicPlayer.play(context, MusicPlayer.url, MusicPlayer.pos())
                        tick++
                    }.padding(horizontal = 10.dp), color = weChatGreen, fontSize = 17.sp)
                    Text("⏭", modifier = Modifier.clickable {
                        // Both bounds are needed: qIdx >= 0 rules out "no queue yet" and the size
                        // check stops at the last track.
                        if (qIdx >= 0 && qIdx + 1 < queue.size) { qIdx += 1; MusicPlayer.qIndex = qIdx; MusicPlayer.title = queue[qIdx].title; MusicPlayer.artist = queue[qIdx].artist; MusicPlayer.playUri(context, queue[qIdx].uri); tick++ }
                    }.padding(horizontal = 8.dp), color = Palette.text, fontSize = 17.sp)
                    Text(if (MusicPlayer.loop) "🔁" else "➡", modifier = Modifier.clickable { MusicPlayer.loop = !MusicPlayer.loop; tick++ }.padding(horizontal = 8.dp), color = if (MusicPlayer.loop) weChatGreen else textGray, fontSize = 17.sp)
                    Text("停止", modifier = Modifier.clickable { MusicPlayer.stop(); tick++ }.padding(6.dp), color = textGray, fontSize = 14.sp)
                }
            }
        }
    }
}
