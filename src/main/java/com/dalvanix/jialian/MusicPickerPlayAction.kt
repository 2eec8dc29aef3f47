/*
 * Handles a row click: pauses the playing current track, or loads the shown list as the player
 * queue and starts the tapped track, then bumps a tick counter.
 */
package com.dalvanix.jialian

import android.content.Context

/** 挑歌列表行点击:当前行正在播放时暂停,否则以当前列表为队列从该曲开始播放。 */
internal class MusicPickerPlayAction(
    private val isCur: Boolean,
    private val shown: List<Track>,
    private val track: Track,
    private val ctx: Context,
    private val queueState: androidx.compose.runtime.MutableState<List<Track>>,
    private val qIdxState: androidx.compose.runtime.MutableState<Int>,
    private val tickState: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        // Starts playback unless this row is current and playing.
        if (!isCur || !MusicPlayer.playing) {
            // indexOfFirst gives -1 when no shown track shares the id.
            queueState.value = shown; qIdxState.value = shown.indexOfFirst { it.id == track.id }
            MusicPlayer.queue = shown; MusicPlayer.qIndex = qIdxState.value
            MusicPlayer.title = track.title; MusicPlayer.artist = track.artist
            MusicFavs.addRecent(ctx, track); MusicPlayer.playUri(ctx, track.uri)
        } else MusicPlayer.pause()
        tickState.value = tickState.value + 1
    }
}
