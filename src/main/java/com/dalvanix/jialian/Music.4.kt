package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.text.isBlank

/**
 * 聊天里的音乐卡片：点卡片播放，点「一起听」触发一起听。
 */
@Composable
fun MusicCard(m: ChatMsg, onPlay: () -> Unit, onTogether: () -> Unit) {
    Row(
        Modifier
            .widthIn(max = 260.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(if (m.mine) Palette.bubbleMine else Palette.bubbleOther)
            .clickable { onPlay() }
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(6.dp)).background(Color(0xFF3A7BD5)),
            contentAlignment = Alignment.Center
        ) { Text("♪", color = Color.White, fontSize = 22.sp) }
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the title column only the width left inside the 260dp cap, so a long
        // title is cut to one line instead of widening the card.
        Column(Modifier.weight(1f)) {
            Text(
                m.text,
                color = if (m.mine) Color(0xFF111111) else Palette.text,
                fontSize = 14.sp,
                maxLines = 1
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    fmtMusicDur(m.duration),
                    color = textGray,
                    fontSize = 12.sp
                )
                Spacer(Modifier.width(8.dp))
                // This inner clickable takes the tap itself, so pressing 一起听 calls onTogether
                // without also firing the card's onPlay.
                Text(
                    "一起听",
                    color = Color(0xFF576B95),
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
    // A blank url returns before touching MusicPlayer, so tapping such a card leaves whatever is
    // playing untouched.
    if (url.isBlank()) return
    // A paused track with the same url falls through to play(ctx, url), so only a playing match
    // toggles to pause. A different url always goes to play.
    if (MusicPlayer.url == url && MusicPlayer.playing) {
        MusicPlayer.pause()
    } else {
        MusicPlayer.play(ctx, url)
    }
}

// 选曲页的状态写入
private fun musicPickerSetTracks(s: MutableState<List<Track>>, v: List<Track>) {
    // Writing the state triggers recomposition of whatever reads it.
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
    s.value = v
}
private fun listenSetQuery(s: MutableState<String>, v: String) {
    s.value = v
}
