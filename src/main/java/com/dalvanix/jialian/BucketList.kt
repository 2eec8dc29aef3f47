/*
 * Renders a bucket chooser into a lazy list: a leading entry built by ImagePickerItemContent, then
 * one row per bucket with a cover thumbnail, its name and image count, and a check mark on the
 * selected one. All rows read the same shared states (the full image list, the selected bucket id,
 * the bucket-panel visibility flag and the bucket list). Tapping a row hands the bucket and the
 * two selection states to ImagePickerBucketClick.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each bucket pair holds an id in first, matched against DeviceImage.bucketId, and a display name
 * in second.
 */
private class BucketList(
        private val all: MutableState<List<DeviceImage>>,
        private val bucketId: MutableState<String?>,
        private val showBuckets: MutableState<Boolean>,
    private val ctx: Context,
    private val buckets: MutableState<List<Pair<String, String>>>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // The leading item comes before every bucket row and gets the same image list and
        // selection states.
        lazyColumn.item {
            with(ImagePickerItemContent(all, bucketId, showBuckets, ctx)) { Content() }
        }
        lazyColumn.items(buckets.value.size) { index ->
            val b = buckets.value[index]
            // First image of the bucket serves as its cover
            val cover =
                remember(b.first) {
                    // Keyed only on the bucket id, so the cover is looked up again only when the
                    // id at this position changes; a bucket with no matching image gets null.
                    all.value.firstOrNull { it.bucketId == b.first }
                }
            Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = ImagePickerBucketClick(b, bucketId, showBuckets))
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
                // The 44 dp tile keeps its background whether or not a bitmap is drawn.
                Box(
                    Modifier.size(44.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(Palette.cardAlt),
                    contentAlignment = Alignment.TopStart
                ) {
                    if (cover != null) {
                        // Starts as null and restarts loadCoverThumb whenever the cover's uri
                        // changes; the image appears only after a non-null value arrives.
                        val bmp by produceState<Bitmap?>(
                            null,
                            cover.uri,
                            { loadCoverThumb(ctx, cover) }
                        )
                        bmp?.let {
                            Image(
                                it.asImageBitmap(),
                                null,
                                contentScale = ContentScale.Crop,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                // Counts every image in the bucket on each composition, so a bucket named "Photos"
                // holding three images shows "Photos (3)".
                val count = all.value.count { it.bucketId == b.first }
                Text(
                    "${b.second} ($count)",
                    color = if (bucketId.value == b.first) weChatGreen else Palette.text,
                    fontSize = 15.sp,
                    modifier = Modifier.weight(1f)
                )
                // Only the row whose id equals the selected bucket id gets the green name and the
                // check mark.
                if (bucketId.value == b.first) {
                    Text("✓", color = weChatGreen, fontSize = 17.sp)
                }
            }
        }
    }
}
