/*
 * Compresses the first nine picked URIs, skipping any where compressImage yields null.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri

/// 从 URI 列表（图库）读到压缩字节；取前 9 张
suspend fun pickedImages(uris: List<Uri>, ctx: Context): List<ByteArray> {
  return uris.take(9).mapNotNull { compressImage(ctx, it) }
}
