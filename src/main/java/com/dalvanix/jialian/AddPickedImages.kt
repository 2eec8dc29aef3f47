/*
 * Compresses picked images on the IO dispatcher and appends them to the pending state list.
 */
package com.dalvanix.jialian

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/// 追加新选的图到已有列表（最多 9 张）
suspend fun addPickedImages(uris: List<Uri>, ctx: Context, pendingImgs: MutableState<List<ByteArray>>) {
  val new = withContext(Dispatchers.IO) { pickedImages(uris, ctx) }
  pendingImgs.value = pendingImgs.value + new
  // Existing images win: 7 pending plus 5 new gives 12, which is cut to the first 9.
  if (pendingImgs.value.size > 9) pendingImgs.value = pendingImgs.value.take(9)
}
