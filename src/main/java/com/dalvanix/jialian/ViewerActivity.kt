/*
 * Shows an image or a video full screen from a URI string passed in the launching intent. Without
 * a uri extra the activity finishes at once; otherwise it passes the uri and the isVideo flag to
 * Viewer. Viewer loads the video file or the bitmap off the main thread with produceState and
 * shows loading text until it arrives. For images, shared scale and offset states drive a
 * graphicsLayer, and the zoom-pan and tap gesture handlers both receive these states.
 */
package com.dalvanix.jialian

import android.graphics.Bitmap
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 全屏看图或放视频：extras uri（媒体地址）、isVideo；图片双指缩放拖动、双击放大、单击关闭 */
class ViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() returns Unit, so the elvis both closes the activity and leaves onCreate before
        // setContent runs.
        val uri = intent.getStringExtra("uri") ?: return finish()
        val isVideo = intent.getBooleanExtra("isVideo", false)
        setContent { Viewer(uri, isVideo) { finish() } }
    }
}

/**
 * Owns the close button and either the video player or the zoomable image, with onClose as the way
 * out.
 */
@Composable
private fun Viewer(uri: String, isVideo: Boolean, onClose: () -> Unit) {
    val ctx = LocalContext.current
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        if (isVideo) {
            // produceState is keyed on uri, so a new uri restarts loading. A file that does not
            // exist stays null and keeps the loading text.
            val file by produceState<File?>(null, uri) { value = withContext(Dispatchers.IO) { videoPlayerFile(ctx, uri) }.takeIf { it.exists() } }
            file?.let { AndroidView(VideoPlayerViewFactory(it), Modifier.fillMaxSize()) } ?: Text("视频加载中…", color = Color.White)
        } else {
            // A null result from fetchViewerMedia leaves the loading text on screen.
            val bmp by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { fetchViewerMedia(uri) } }
            // Scale starts at 1 and both offsets at 0. The same three states are passed to both
            // gesture handlers below.
            val scale = remember { mutableFloatStateOf(1f) }; val ox = remember { mutableFloatStateOf(0f) }; val oy = remember { mutableFloatStateOf(0f) }
            bmp?.let {
                // Both pointerInput modifiers are keyed on Unit, so their gesture handlers are not
                // restarted on recomposition.
                Image(it.asImageBitmap(), "大图", Modifier.fillMaxSize()
                    .graphicsLayer(scaleX = scale.floatValue, scaleY = scale.floatValue, translationX = ox.floatValue, translationY = oy.floatValue)
                    .pointerInput(Unit, rememberZoomPanGestures(scale, ox, oy)).pointerInput(Unit, rememberGalleryTapGestures(scale, ox, oy, onClose)),
                    contentScale = ContentScale.Fit)
            } ?: Text("图片加载中…", color = Color.White)
        }
        // This is drawn last in the Box, so the close button sits above the image or video.
        Text("×", Modifier.align(Alignment.TopStart).clickable(onClick = VideoPlayerCloseClick(onClose)).padding(16.dp), Color.White, 26.sp)
    }
}
