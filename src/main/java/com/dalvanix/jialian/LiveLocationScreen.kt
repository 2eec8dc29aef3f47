/*
 * Shows a full-screen map of the user's own position and other participants' positions for a room,
 * under a header and a bottom bar that both call onClose. One LaunchedEffect starts background
 * coroutines that are handed the `me` and `peerList` state holders, then rebuilds every marker
 * every 500 ms from those states. A separate DisposableEffect also writes myLocation from location
 * callbacks. The AMap object is captured in AndroidView's update block, and the redraw loop does
 * nothing until that has happened. Other effects create and resume the MapView on entry and pause
 * and destroy it on dispose.
 */
package com.dalvanix.jialian

import android.location.Location
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@Composable
fun LiveLocationScreen(roomId: String, onClose: () -> Unit) {
    // Ensure system back exits page
    BackHandler(enabled = true, onBack = onClose)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // 初始化并持有 MapView，确保生命周期正确
    val mapView: MapView = remember { MapView(context) }
    // Null until AndroidView's update block runs, so early redraw ticks are skipped.
    var aMap by remember { mutableStateOf<AMap?>(null) }

    // The state holder itself is kept as `me` so IO coroutines can read and write it, and
    // myLocation delegates to the same state. It has three writers: the cached fix,
    // fetchLiveLocation and the update callback below.
    val me = remember { mutableStateOf<Location?>(null) }; var myLocation by me
    var myAccuracy by remember { mutableStateOf(0f) }
    // The holder is handed to the poll job and to the header text, while `peers` reads its current
    // value inside the redraw loop.
    val peerList = remember { mutableStateOf(listOf<LivePeer>()) }; val peers by peerList
    // This holder goes only to LiveLocationStopDisposable, and nothing in this composable changes
    // it.
    val active = remember { mutableStateOf(true) }
    // Remembered, so it keeps one value for the whole visit. The send job and the stop event both
    // get this same id.
    val sessionId = remember { System.currentTimeMillis().toString() }
    // Makes the camera zoom to the user's own position only on the first tick that has both a map
    // and a fix. Later fixes move the marker but leave the camera where the user put it.
    var cameraMovedOnce by remember { mutableStateOf(false) }

    // 启动定位、轮询、发送
    LaunchedEffect(Unit) {
        // 先用缓存定位，快速出点
        try { Loc.lastKnown(context)?.let { myLocation = it } } catch (_: Exception) {}
        // 后台定位，更新坐标
        launch(Dispatchers.IO) { fetchLiveLocation(context, me) }
        // The location state is passed, so each send reads the latest fix, not the one present at
        // launch.
        val sendJob = launch(Dispatchers.IO) { runLiveSender(context, me, sessionId, roomId) }
        // The fetch, send and poll jobs are all children of this effect's scope, so they are
        // cancelled when the screen leaves composition.
        val pollJob = launch(Dispatchers.IO) { pollLiveLocations(roomId, peerList) }
        // The LaunchedEffect body runs in the composition's context, so map calls here stay on the
        // main thread while the IO jobs feed state.
        while (isActive) {
            kotlinx.coroutines.delay(500)
            try {
                // Replace markers on main thread
                aMap?.let { map ->
                    map.clear()
                    myLocation?.let { loc ->
                        val pos = LatLng(loc.latitude, loc.longitude)
                        map.addMarker(MarkerOptions().position(pos).title("我"))
                        if (!cameraMovedOnce) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(pos, 16f))
                            cameraMovedOnce = true
                        }
                    }
                    peers.forEach { p ->
                        if (p.lat != 0.0 || p.lng != 0.0) {
                            map.addMarker(
                                MarkerOptions()
                                    .position(LatLng(p.lat, p.lng))
                                    .title(p.name)
                                    .snippet("正在共享位置")
                            )
                        }
                    }
                }
            } catch (_: Exception) {}
        }
        sendJob.cancel(); pollJob.cancel()
    }

    // 监听位置回调，更新状态
    DisposableEffect(Unit) {
        // startUpdates returns its own cancel function. Invoking it on dispose stops callbacks
        // from writing state after the screen is gone.
        val cancel: () -> Unit = Loc.startUpdates(context) { loc ->
            myLocation = loc
            myAccuracy = loc.accuracy
        }
        onDispose { cancel.invoke() }
    }

    // Cleanup on dispose
    DisposableEffect(Unit) {
        // Sends the stop event with the same session id and room as the send job.
        LiveLocationStopDisposable(sessionId, active, roomId)
    }

    // 生命周期管理地图
    LaunchedEffect(Unit) {
        try {
            // Passing null means no saved map state is restored.
            mapView.onCreate(null)
            mapView.onResume()
        } catch (_: Exception) {}
    }

    // The view is paused before it is destroyed, mirroring the onCreate then onResume order used
    // on entry.
    DisposableEffect(Unit) {
        onDispose {
            try {
                mapView.onPause()
                mapView.onDestroy()
            } catch (_: Exception) {}
        }
    }

    Box(Modifier.fillMaxSize()) {
        // The factory returns the remembered MapView, so the same view survives recomposition. The
        // update block stores its map in aMap, and that is what enables the redraw loop.
        AndroidView(factory = { mapView }, modifier = Modifier.fillMaxSize(), update = { mv ->
            try {
                val am = mv.map
                aMap = am
                am.uiSettings.isZoomControlsEnabled = false
            } catch (_: Exception) {}
        })

        // Top header
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color(0xEEFFFFFF)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFF2F2F2))
                    .clickable { onClose() },
                contentAlignment = Alignment.Center
            ) { Text("‹", color = Color(0xFF111111), fontSize = 26.sp) }
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("共享实时位置", color = Color(0xFF111111), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                // The state holder is passed rather than its value, so the text can reflect later
                // poll results.
                Text(sharingCountText(peerList), color = Color(0xFF666666), fontSize = 11.sp)
            }
        }

        // Bottom control bar
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color(0xF2FFFFFF)).padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("仅在前台共享，退出页面即停止", color = Color(0xFF666666), fontSize = 12.sp)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.Top) {
                // Uses the same callback as the header arrow and system back. The dispose effects
                // above run only once this composable leaves composition.
                TextButton(onClick = onClose) {
                    Text("停止共享", color = Color(0xFFEF4444), fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}
