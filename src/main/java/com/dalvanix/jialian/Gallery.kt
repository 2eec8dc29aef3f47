/*
 * Reads images from the device media store and turns them into image lists, album lists,
 * thumbnails and raw or compressed bytes. load runs one query, newest first, and buckets reuses
 * its results to collect album ids and names. thumb and readBytes each open the image URI through
 * the content resolver. Each method catches its own exceptions and returns an empty or partial
 * list, or null, instead of throwing. Both decoders first read only the image bounds, then choose
 * a power-of-two sample size so large images are decoded already shrunk.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.MediaStore
import android.util.Size

import java.io.ByteArrayOutputStream

object Gallery {
    private const val URI_BASE =
        "content://media/external/images/media"

    /**
     * A null bucketId lists images from every album; limit caps how many rows are turned into
     * DeviceImage entries.
     */
    fun load(ctx: Context, bucketId: String? = null, limit: Int = 600): List<DeviceImage> {
        val out = ArrayList<DeviceImage>()
        try {
            val proj = arrayOf(
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
            )
            // The album id goes in as a bound argument for the placeholder, not spliced into the
            // selection text.
            val sel = if (bucketId != null)
                "${MediaStore.Images.Media.BUCKET_ID}=?" else null
            val args = if (bucketId != null) arrayOf(bucketId) else null
            ctx.contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                proj, sel, args,
                "${MediaStore.Images.Media.DATE_ADDED} DESC"
            )?.use { c ->
                val idC = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                val bC = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_ID)
                val bN = c.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                val dC = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
                // Rows come newest first, so when the limit is hit, only the oldest images are
                // left out.
                while (c.moveToNext() && out.size < limit) {
                    val id = c.getLong(idC)
                    // A null bucket id becomes an empty string, which buckets then drops, and a
                    // null album name shows as 其他.
                    out.add(
                        DeviceImage(
                            id,
                            Uri.withAppendedPath(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"
                            ),
                            c.getString(bC) ?: "", c.getString(bN) ?: "其他", c.getLong(dC)
                        )
                    )
                }
            }
        } catch (_: Exception) {}
        // After a failure part way, such as a missing permission, this returns whatever was
        // collected so far, possibly nothing.
        return out
    }

    // 每个相册保留第一次出现时的名称
    fun buckets(ctx: Context): List<Pair<String, String>> =
        load(ctx, limit = 2000).filter { it.bucketId.isNotBlank() }.distinctBy { it.bucketId }
            .associate { it.bucketId to it.bucket }.entries.map { it.key to it.value }

    /** 缩略图 Bitmap（轻量，列表用） */
    fun thumb(ctx: Context, uri: Uri, size: Int = 560): Bitmap? = try {
        // Any exception from the platform thumbnail call falls through to a manual decode of the
        // full image stream.
        ctx.contentResolver.loadThumbnail(uri, Size(size, size), null)
    } catch (_: Exception) {
        try {
            // This pass reads only width and height; no pixels are allocated.
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
            var s = 1
            // The sample size doubles until both sides fit within twice the requested size:
            // 4000x3000 with size 560 gives s=4, about 1000x750. If the bounds could not be read,
            // s stays 1.
            while (o.outWidth / s > size * 2 || o.outHeight / s > size * 2) s *= 2
            val o2 = BitmapFactory.Options().apply { inSampleSize = s }
            // The stream is opened a second time because the bounds pass has already consumed the
            // first one.
            ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o2) }
        } catch (_: Exception) { null }
    }

    /** 取字节。compress 时缩到 maxDim 以内并压成 JPEG，否则返回原始字节 */
    fun readBytes(ctx: Context, uri: Uri, compress: Boolean, maxDim: Int = 1920): ByteArray? = try {
        // A null stream makes the whole call return null, whether or not compress is set.
        val raw = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // Uncompressed output is the file exactly as stored, with its orientation tag left in
        // place.
        if (!compress) raw else {
            val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(raw, 0, raw.size, o)
            var s = 1
            // For example, 4032x3024 with maxDim 1920 gives s=4, about 1008x756; a power of two
            // can leave the result well under maxDim.
            while (o.outWidth / s > maxDim || o.outHeight / s > maxDim) s *= 2
            // If the image cannot be decoded, the original bytes are returned uncompressed.
            val b = BitmapFactory.decodeByteArray(
                raw, 0, raw.size, BitmapFactory.Options().apply { inSampleSize = s }
            ) ?: return raw
            // The JPEG written below carries no orientation tag, so pixels stored turned are turned
            // upright first.
            val deg = when (ExifInterface(raw.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                // Mirrored and transposed orientations, and a missing tag, all map to 0, so those
                // images are not turned.
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f
            }
            // Turning by 90 or 270 degrees swaps width and height in the new bitmap.
            val up = if (deg == 0f) b else Bitmap.createBitmap(b, 0, 0, b.width, b.height, Matrix().apply { postRotate(deg) }, true)
            val bos = ByteArrayOutputStream()
            // JPEG quality 85; the output holds no EXIF data from the source.
            up.compress(Bitmap.CompressFormat.JPEG, 85, bos)
            bos.toByteArray()
        }
    } catch (_: Exception) { null }
}
