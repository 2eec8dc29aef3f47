/*
 * Shows the image at urls[idx] in one pager page, with pinch zoom, panning while zoomed and a
 * swipe-down close. Scale and the two offsets are float states keyed on the current URL, so a
 * different URL starts again at 1x and centred. The transform handler writes these states and
 * graphicsLayer reads them to draw. A spinner shows until the bitmap arrives.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.absoluteValue

/** One page of the moment gallery pager: zoomable image, swipe down to close. */
@Composable
fun PagerScope.MomentGalleryPage(
    urls: List<String>,
    idx: Int,
    onClose: () -> Unit
) {
    // The bitmap starts as null and is produced again whenever urls[idx] changes; the fetch runs
    // on the IO dispatcher. A null result keeps the spinner on screen.
    val bmp by produceState<Bitmap?>(null, urls[idx]) {
        value = withContext(Dispatchers.IO) { Api.fetchMedia(urls[idx]) }
    }
    val sc = remember(urls[idx]) { mutableFloatStateOf(1f) }
    val ox = remember(urls[idx]) { mutableFloatStateOf(0f) }
    val oy = remember(urls[idx]) { mutableFloatStateOf(0f) }
    // Panning by drag is only enabled while zoomed in
    val zoomMod = if (sc.floatValue > 1.01f) {
        Modifier.pointerInput(urls[idx]) {
            detectDragGestures { c, d -> c.consume()
                ox.floatValue += d.x; oy.floatValue += d.y
            }
        }
    } else Modifier
    Box(
        Modifier.fillMaxSize()
            .pointerInput(urls[idx]) {
                // sw holds the rightward horizontal pan since the last zoom step, never below
                // zero. Without zoom, a frame whose clamped pan leaves sw unchanged is skipped.
                // For example, with sw=0 and pan.x=-5, nw is 0.
                var sw = 0f
                detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
                    val nw = (sw + pan.x).coerceAtLeast(0f)
                    if (zoom != 1f || nw != sw) {
                        // Scale stays within 1 to 3. For example, 2.5 times a zoom of 1.5 gives
                        // 3.75, which is stored as 3.
                        sc.floatValue = (sc.floatValue * zoom).coerceIn(1f, 3f)
                        val s = sc.floatValue
                        if (s > 1.01f) {
                            ox.floatValue += pan.x; oy.floatValue += pan.y
                        } else {
                            // At about 1x the offsets snap to zero, so an unzoomed image sits
                            // centred.
                            ox.floatValue = 0f; oy.floatValue = 0f
                        }
                        if (zoom != 1f) sw = 0f else sw = nw
                    }
                    // Closing needs no zoom, a downward and mostly vertical pan, and a scale of
                    // about 1x. It triggers when a single event's pan.y exceeds 80, not a summed
                    // distance.
                    if (zoom == 1f && pan.y > 0f && pan.y.absoluteValue > pan.x.absoluteValue && sc.floatValue <= 1.01f) {
                        if (abs(pan.y) > 80) onClose()
                    }
                }
            }
            .then(zoomMod)
            .graphicsLayer(
                scaleX = sc.floatValue,
                scaleY = sc.floatValue,
                translationX = ox.floatValue,
                translationY = oy.floatValue
            ),
        Alignment.Center
    ) {
        if (bmp != null) Image(
            bmp!!.asImageBitmap(),
            null,
            Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )
        else CircularProgressIndicator(color = Color.White)
    }
}
