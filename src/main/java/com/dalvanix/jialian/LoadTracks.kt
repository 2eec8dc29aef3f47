/*
 * Loads tracks via MusicLib.load on the IO dispatcher, then stores them in shared state and clears
 * the loading flag.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadTracks(
    ctx: Context,
    all: MutableState<List<Track>>,
    loading: MutableState<Boolean>,
) {
    val list = withContext(Dispatchers.IO) { MusicLib.load(ctx) }
    all.value = list
    loading.value = false
}
