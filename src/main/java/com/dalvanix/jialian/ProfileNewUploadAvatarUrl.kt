package com.dalvanix.jialian

/* 头像：以 JPEG 上传到媒体服务，返回 mxc 地址 */
suspend fun profileNewUploadAvatarUrl(bytes: ByteArray): String =
    Media.uploadMxc(bytes, "image/jpeg", "avatar.jpg")
