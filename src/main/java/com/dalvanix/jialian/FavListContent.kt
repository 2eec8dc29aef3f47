/*
 * Builds a picker list of favourites in which each row shows the item's text, or an image label,
 * and its sender. Tapping a row closes the picker and sends that favourite to the room. Image
 * favourites are loaded off the main thread, encoded as PNG and queued as media, while text
 * favourites are queued as text. Both paths then pump the Outbox.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class FavListContent(
    private val favs: List<FavItem>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val ctx: android.content.Context,
    private val roomId: String,
    private val showFavPick: androidx.compose.runtime.MutableState<Boolean>
) : Function1<androidx.compose.foundation.lazy.LazyListScope, Unit> {
    override fun invoke(lazyColumn: androidx.compose.foundation.lazy.LazyListScope) {
            // Adds one row per favourite, so an empty list yields no rows.
            return lazyColumn.items(favs.size) { idx ->
                val f = favs[idx]
                Column(
                    modifier = Modifier.fillMaxWidth().clickable { showFavPick.value = false
                        // A non-blank url takes precedence, so a favourite with both url and text
                        // sends only the image, and one with both blank sends nothing.
                        if (f.url.isNotBlank()) {
                            scope.launch {
                                try {
                                    // The download runs on the IO dispatcher, and a null result
                                    // leads to the error toast.
                                    val raw = withContext(Dispatchers.IO) { Media.bitmap(f.url, 1200) }
                                    if (raw != null) {
                                        val baos = java.io.ByteArrayOutputStream()
                                        raw.compress(android.graphics.Bitmap.CompressFormat.PNG, 90, baos)
                                        // The bytes are queued as image/png, and the queue is then
                                        // pumped right away.
                                        Outbox.enqueueMedia(ctx, roomId, "image", baos.toByteArray(), "image/png")
                                        Outbox.pump(ctx)
                                    } else RainToast.error(ctx, "图片下载失败")
                                } catch (_: Exception) { }
                            }
                        } else if (f.text.isNotBlank()) {
                            // Text is queued on the calling thread, and only the pump runs in the
                            // coroutine scope.
                            Outbox.enqueue(ctx, roomId, "text", f.text)
                            scope.launch { Outbox.pump(ctx) }
                        }
                    }.padding(vertical = 10.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(if (f.text.isNotBlank()) f.text else "[图片]", fontSize = 14.sp, maxLines = 2)
                    Text(f.sender, color = textGray, fontSize = 12.sp) }
                Divider(thickness = 0.5f.dp, color = Palette.divider)
            }
        }
}
