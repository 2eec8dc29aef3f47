package com.dalvanix.jialian

/// 上传封面图片字节，拿到 URL。
suspend fun coverUrl(bytes: ByteArray): String = Media.upload(bytes, "image/jpeg", "cover.jpg", "cover")
