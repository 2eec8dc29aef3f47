/*
 * Streams the picked video into tmp so its size can be checked before the file is uploaded as
 * video/mp4.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import java.io.File

/// 上传视频：先复制到临时文件，超出大小上限则抛错，再按文件上传。
/// 返回上传后的 URL。
suspend fun uploadVideo(ctx: Context, uri: Uri, tmp: File): String {
  File(ctx.cacheDir, "updates").mkdirs()
  ctx.contentResolver.openInputStream(uri)?.use { input ->
    tmp.outputStream().use { output -> input.copyTo(output) }
  } ?: throw RuntimeException("读取视频失败")
  // The check uses the copied file's length, so the whole video is copied first.
  if (tmp.length() > Media.maxBytes) throw Media.TooLargeException(Media.maxBytes)
  return Media.uploadFile(tmp, "video/mp4", "moment")
}
