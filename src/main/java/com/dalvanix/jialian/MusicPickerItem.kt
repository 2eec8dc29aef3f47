/*
 * Draws the picker row for items[index] and picks its play/pause glyph by comparing
 * MusicPlayer.url with the track's URI string. Tapping the row, the heart or the send label hands
 * work to action factories, which get the shared queue, index, tick, like-tick and sending states.
 * The row only reads state.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// One row of the music picker list: play/pause, title and artist, like toggle, duration and send.
@Composable
internal fun LazyItemScope.MusicPickerItem(
    items: List<Track>,
    index: Int,
    shown: List<Track>,
    ctx: Context,
    queue: MutableState<List<Track>>,
    qIdx: MutableState<Int>,
    tick: MutableState<Int>,
    likedUris: Set<String>,
    likedTick: MutableState<Int>,
    sending: MutableState<Long?>,
    scope: CoroutineScope,
    roomId: String,
    onSent: () -> Unit,
) {
    val track = items[index]
    // The current track is matched by URI string equality, so any row whose track has this URI
    // counts as current.
    val cur = MusicPlayer.url == track.uri.toString()
    // The row tap gives the play action the shown list and whether this track is already current.
    Row(Modifier.fillMaxWidth().clickable(onClick = MusicPickerPlayAction(cur, shown, track, ctx, queue, qIdx, tick))
        .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(42.dp).clip(RoundedCornerShape(6.dp)).background(weChatGreen),
            contentAlignment = Alignment.Center) {
            // The pause glyph shows only when this track is current and playing. A current but
            // paused track shows the play glyph.
            Text(if (cur && MusicPlayer.playing) "❚❚" else "▶", color = Color.White, fontSize = 17.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = Palette.text, fontSize = 15.sp,
                maxLines = 1)
            Text(track.artist, color = textGray, fontSize = 12.sp, maxLines = 1)
        }
        // Liked status is looked up by URI string. likedTick goes to the like action and is not
        // read here.
        Text(if (likedUris.contains(track.uri.toString())) "♥" else "♡",
            color = if (likedUris.contains(track.uri.toString())) Color(0xFFFA5151) else textGray,
            fontSize = 17.sp,
            modifier = Modifier.clickable(onClick = MusicPickerLikeAction(ctx, track, likedTick))
                .padding(horizontal = 6.dp, vertical = 4.dp))
        Text(fmtMusicDur(track.duration), color = textGray, fontSize = 12.sp)
        Spacer(Modifier.width(10.dp))
        // sending holds the id of the track being sent, or null. Only the matching row shows the
        // in-progress label.
        val isSending = sending.value == track.id
        Text(if (isSending) "发送中" else "发送", color = weChatGreen, fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = MusicPickerSendClick(track, scope, sending, ctx, roomId, onSent)).padding(6.dp))
    }
    // The 68dp inset is the 14dp padding plus the 42dp cover plus the 12dp spacer, so the divider
    // lines up under the text column.
    Divider(color = Palette.divider, thickness = 0.5.dp, modifier = Modifier.padding(start = 68.dp))
}
