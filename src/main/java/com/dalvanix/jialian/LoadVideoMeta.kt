package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

/// 提取视频元信息（时长+缩略图）
suspend fun loadVideoMeta(ctx: Context, uri: Uri): Pair<Long, ByteArray> = videoMeta(ctx, uri)
