package com.dalvanix.jialian

import android.content.Context

// 加载本地曲库
suspend fun loadMusicPicker(ctx: Context): List<Track> = MusicLib.load(ctx)
