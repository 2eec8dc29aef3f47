package com.dalvanix.jialian

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 放一条语音：先下载到缓存（有就直接用），再用 MediaPlayer 播一遍 */
suspend fun playVoice(ctx: Context, url: String): MediaPlayer? {
    val f = File(ctx.cacheDir, "voice/${Integer.toHexString(url.hashCode())}.m4a")
    if (!withContext(Dispatchers.IO) { f.exists() || Media.downloadToFile(url, f) }) { RainToast.error(ctx, "语音下载失败"); return null }
    return MediaPlayer().apply { setDataSource(f.absolutePath); setOnCompletionListener { it.release() }; prepare(); start() }
}
