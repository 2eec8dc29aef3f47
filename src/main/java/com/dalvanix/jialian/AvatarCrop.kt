/*
 * Loads a gallery image at reduced size, lets the user pinch and drag it under a 300 dp square
 * viewfinder, and cuts the part under the viewfinder into a 512-pixel JPEG. AvatarCropDialog
 * computes base, the scale at which the image's shorter side exactly fills the viewfinder. It
 * shares base, userScale and offset with the gesture binder, the draw action and the confirm
 * action, so all three use the same image-to-view mapping. avatarCropConfirm inverts that mapping,
 * treating a view position as image position × base × userScale + offset.
 */
package com.dalvanix.jialian

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream

/** 读相册图片，按 2 的幂采样到长边约 2048 像素 */
fun decodeAvatarBitmap(ctx: Context, uri: Uri): Bitmap? = try {
    // The first pass reads only the dimensions, so no pixels are allocated. It consumes the
    // stream, which is why a second stream is opened for the real decode.
    val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
    // Doubles s until the longer side divided by s is at most 2048. For 6000×4000: 6000/2 = 3000
    // is still too large, and 6000/4 = 1500 is not, so s = 4 and the decode is about 1500×1000. If
    // the bounds could not be read, the sizes are -1 and s stays 1.
    var s = 1; while (maxOf(o.outWidth, o.outHeight) / s > 2048) s *= 2
    // Yields null when the resolver gives no stream or decoding fails; any exception also ends in
    // null through the catch.
    ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
} catch (_: Exception) { null }

/** 取取景框内的正方形，缩到 512 像素，JPEG 交给 onDone */
fun avatarCropConfirm(bitmap: Bitmap, viewPx: Float, base: Float, onDone: (ByteArray) -> Unit, userScale: MutableFloatState, offset: MutableState<Offset>) {
    // k is the total scale, in view pixels per bitmap pixel.
    val k = base * userScale.floatValue
    // The viewfinder width in bitmap pixels, clamped so the square always fits. Example: a 900 px
    // view with a 1500×1000 bitmap gives base 0.9; with userScale 2, k is 1.8 and side is 500.
    val side = (viewPx / k).toInt().coerceIn(1, minOf(bitmap.width, bitmap.height))
    // The bitmap pixel under the viewfinder's top-left corner is -offset/k. With offset.x -360 and
    // k 1.8, x is 200. The clamp keeps x + side within the width.
    val x = (-offset.value.x / k).toInt().coerceIn(0, bitmap.width - side)
    val y = (-offset.value.y / k).toInt().coerceIn(0, bitmap.height - side)
    // The square is always scaled to 512×512 with filtering, so small crops are enlarged.
    val out = Bitmap.createScaledBitmap(Bitmap.createBitmap(bitmap, x, y, side, side), 512, 512, true)
    onDone(ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray())
}

/** 头像裁剪：双指缩放、拖动，取景框即头像 */
@Composable
fun AvatarCropDialog(bitmap: Bitmap, onCancel: () -> Unit, onDone: (ByteArray) -> Unit) {
    // Must equal the Canvas's 300.dp below, because both the crop math and the drawing depend on
    // it.
    val viewPx = with(LocalDensity.current) { 300.dp.toPx() }
    // For example, a 900 px view and a shorter side of 1000 give 0.9, so at userScale 1 the
    // shorter side spans the viewfinder.
    val base = viewPx / minOf(bitmap.width, bitmap.height)
    // Zoom and pan are remembered across recompositions, while base and viewPx are recomputed each
    // time.
    val userScale = remember { mutableFloatStateOf(1f) }
    val offset = remember { mutableStateOf(Offset.Zero) }
    val binder = AvatarCropGestureBinder(bitmap, base, viewPx, userScale, offset)
    Column(Modifier.fillMaxSize().background(Color.Black), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
            // pointerInput restarts its block only when bitmap changes, so the gesture code keeps
            // the binder it started with. clipToBounds stops the zoomed image from painting
            // outside the square.
            Canvas(Modifier.size(300.dp).clipToBounds().pointerInput(bitmap) { with(binder) { bindGestures() } }, onDraw = AvatarCropDrawAction(base, offset, userScale, bitmap))
        }
        Row {
            TextButton(onClick = AvatarCropCancelAction(onCancel)) { Text("取消", color = Color.White) }
            // The confirm action reads userScale and offset when clicked, not when composed.
            TextButton(onClick = AvatarCropConfirmAction(bitmap, viewPx, base, onDone, userScale, offset)) { Text("完成", color = Color.White) }
        }
    }
}
