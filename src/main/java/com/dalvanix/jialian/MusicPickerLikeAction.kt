/*
 * A click handler that flips a track's favourite state, then bumps a counter so Compose readers of
 * that state recompose.
 */
package com.dalvanix.jialian

import android.content.Context

/** 收藏按钮点击:切换收藏状态并刷新计数。 */
internal class MusicPickerLikeAction(
    private val ctx: Context,
    private val track: Track,
    private val likedTickState: androidx.compose.runtime.MutableState<Int>,
) : () -> Unit {
    override operator fun invoke() {
        MusicFavs.toggleLike(ctx, track); likedTickState.value = likedTickState.value + 1
    }
}
