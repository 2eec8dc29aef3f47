/*
 * Saves the chosen cover to a local file and shows it at once, then uploads it and records the
 * remote URL. Any exception on the way ends in a short failure toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// 保存朋友圈封面：读字节 → 存本地文件 → 更新本地+持久化 → 再上传拿 URL
/// 上传后持久化 URL，并 bump 封面版本号
suspend fun saveCover(ctx: Context, prefs: SharedPreferences, uri: Uri,
                      cover: MutableState<String>, coverTick: MutableState<Int>) {
  try {
    val bytes = withContext(Dispatchers.IO) { coverBytes(ctx, uri) }
    // A null read stops before any file, state or preference is changed.
    if (bytes == null) {
      RainToast.error(ctx, "读取图片失败")
      return
    }
    // The fixed file name means each save overwrites the last cover, so the path in cover.value
    // may stay the same.
    val f = File(ctx.filesDir, "moment_cover.jpg")
    withContext(Dispatchers.IO) { writeCoverFile(f, bytes) }
    cover.value = f.absolutePath
    coverTick.value = coverTick.value + 1     // bump 强制封面区重组显示新图
    prefs.edit().putString("moment_cover", f.absolutePath).apply()
    // 后台上传拿 URL
    val url = withContext(Dispatchers.IO) { coverUrl(bytes) }
    withContext(Dispatchers.IO) { setCover(url) }
    // The URL is persisted only after setCover returns without throwing.
    prefs.edit().putString("moment_cover_url", url).apply()
    Api.CoverBus.bump()    // 通知封面已更新
    RainToast.success(ctx, "封面已更新，好友可以看到")
  } catch (e: Exception) {
    Toast.makeText(ctx, "封面保存失败：${e.message ?: "请重试"}", Toast.LENGTH_SHORT).show()
  }
}
