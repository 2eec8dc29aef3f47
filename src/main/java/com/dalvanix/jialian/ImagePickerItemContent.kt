/*
 * Draws a clickable row that clears the bucket selection to null and closes the sheet, mirroring
 * ImagePickerBucketClick, which sets a specific bucket id instead. Its thumbnail comes from the
 * first image in the shared list and is decoded off the main thread. The row is highlighted in
 * green with a check mark whenever no bucket is selected. Content is an extension on
 * LazyItemScope, so it must be called inside a lazy list item.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** "最近项目" row inside the buckets sheet. */
internal class ImagePickerItemContent(
    private val all: MutableState<List<DeviceImage>>,
    private val bucketId: MutableState<String?>,
    private val showBuckets: MutableState<Boolean>,
    private val ctx: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With an empty list this is null, so the box keeps only its plain background.
        val firstThumb = all.value.firstOrNull()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { bucketId.value = null; showBuckets.value = false }
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(44.dp).clip(RoundedCornerShape(4.dp)).background(Palette.cardAlt),
                contentAlignment = Alignment.TopStart,
            ) {
                if (firstThumb != null) {
                    // Keyed on the uri, so loading restarts if the first image changes; the value
                    // starts as null, so nothing is drawn until loading finishes.
                    val b = produceState<Bitmap?>(null, firstThumb.uri) {
                        // The IO dispatcher keeps the thumbnail decode off the main thread.
                        value = withContext(Dispatchers.IO) { Gallery.thumb(ctx, firstThumb.uri, 200) }
                    }.value
                    // If the thumbnail call returns null, the box stays empty.
                    if (b != null) Image(
                        bitmap = b.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // With weight(1f) the label takes the remaining width, pushing the check mark to the
            // row's end.
            Text(
                "最近项目",
                modifier = Modifier.weight(1f),
                color = if (bucketId.value == null) weChatGreen else Palette.text,
                fontSize = 15.sp,
            )
            if (bucketId.value == null) Text("✓", color = weChatGreen, fontSize = 17.sp)
        }
    }
}
