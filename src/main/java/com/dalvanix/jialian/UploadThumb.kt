package com.dalvanix.jialian

/// 上传视频封面缩略图，拿到 URL
suspend fun uploadThumb(tb: ByteArray): String = Media.upload(tb, "image/jpeg", "thumb.jpg", "moment")
