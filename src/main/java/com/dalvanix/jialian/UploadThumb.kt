package com.dalvanix.jialian

/// 上传视频封面缩略图，拿到 URL
suspend fun uploadThumb(bytes: ByteArray): String = Media.upload(bytes, "image/jpeg", "thumb.jpg", "moment")
