/*
 * Sends a track through MusicLib, then pumps the outbox. On failure it shows a long toast and
 * throws CancellationException so the caller stops.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CancellationException

/** 选曲页发送：入发件箱并补发；失败时提示，并以取消结束调用方（选曲页不关） */
suspend fun sendMusicToRoom(roomId: String, track: Track, ctx: Context) {
    try { MusicLib.send(ctx, roomId, track) } catch (e: Exception) {
        // limit is in bytes, so 10485760 shows as 10 MB.
        Toast.makeText(ctx, if (e is Media.TooLargeException) "音乐太大，上限 ${e.limit / 1048576} MB" else "音乐发送失败：${e.message ?: "请重试"}", Toast.LENGTH_LONG).show()
        throw CancellationException(e.message)
    }
    Outbox.pump(ctx)
}
