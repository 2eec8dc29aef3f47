package com.dalvanix.jialian

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ============================================================
// 地图选点：地图 + 搜索地点 + 定位按钮 + 发送
// ============================================================
@Composable
fun LocationPickerScreen(onBack: () -> Unit, onSend: (LocPoint) -> Unit) {
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that every recomposition and AndroidView's factory use one MapView, and the
    // lifecycle calls reach the instance on screen.
    val mapView = remember { MapView(context) }

    var map by remember { mutableStateOf<AMap?>(null) }
    var centerLL by remember { mutableStateOf<LatLng?>(null) }     // 屏幕中心 = 所选点
    var placeName by remember { mutableStateOf("") }               // 地点名
    var address by remember { mutableStateOf("") }                 // 地址
    var accuracyM by remember { mutableStateOf(0f) }               // 定位精度
    var searchText by remember { mutableStateOf("") }
    var searching by remember { mutableStateOf(false) }
    var pois by remember { mutableStateOf(emptyList<PoiItem>()) }
    var stillErr by remember { mutableStateOf("") }
    var geoJob by remember { mutableStateOf<Job?>(null) }
    var needPerm by remember { mutableStateOf(false) }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) locateMe(context, scope, { m -> map = m }, { ll -> centerLL = ll },
            { p -> placeName = p }, { a -> address = a }, { acc -> accuracyM = acc }, { j -> geoJob = j })
        else RainToast.error(context, "需要位置权限才能定位")
    }

    // 首次进入：初始化地图 + 定位
    LaunchedEffect(Unit) {
        try {
            // The MapView lifecycle is driven here by hand, not by the Activity. Failures are
            // swallowed, so the screen still opens without a working map. The matching pause and
            // destroy calls are in the DisposableEffect below.
            mapView.onCreate(null); mapView.onResume()
        } catch (e: Exception) {
        }
        // Without permission, the request is deferred to the effect at the end of this function,
        // which runs after the first composition.
        if (!Loc.hasPermission(context)) {
            needPerm = true
        } else {
            locateMe(context, scope, { m -> map = m }, { ll -> centerLL = ll },
                { p -> placeName = p }, { a -> address = a }, { acc -> accuracyM = acc }, { j -> geoJob = j })
        }
    }
    // 离开时 pause/destroy MapView
    DisposableEffect(Unit) { onDispose { runCatching { mapView.onPause(); mapView.onDestroy() } } }

    Box(Modifier.fillMaxSize().background(Palette.bg)) {
        // 地图（AndroidView）
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { mv ->
                try {
                    // update can run more than once. Each run stores the map in state and sets the
                    // camera listener again.
                    val a = mv.map
                    map = a
                    a.uiSettings.isZoomControlsEnabled = false
                    a.uiSettings.isMyLocationButtonEnabled = false
                    a.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                        override fun onCameraChange(cf: CameraPosition) {}
                        override fun onCameraChangeFinish(cf: CameraPosition) {
                            // The pin is drawn at the screen centre, so the camera target is the
                            // picked point.
                            centerLL = cf.target
                            // 移图后逆地理（debounce 0.5s）
                            geoJob?.cancel()
                            // Debounce: each camera stop cancels the pending job and waits 500 ms,
                            // so only the last stop within half a second runs a reverse lookup.
                            // locateMe also hands its job to geoJob, so a later map drag cancels
                            // it the same way.
                            geoJob = scope.launch {
                                delay(500)
                                reverse(context, cf.target) { p, adr ->
                                    placeName = p; address = adr
                                }
                            }
                        }
                    })
                } catch (e: Exception) {
                }
            }
        )
        // 中心大头针（贴屏幕中心）
        Text("📍", fontSize = 38.sp, modifier = Modifier.align(Alignment.Center).padding(bottom = 28.dp))

        // ── 顶部：返回 + 搜索框 ──
        Column(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // 返回：圆底胶囊 ‹
                Box(Modifier.size(38.dp).clip(RoundedCornerShape(50)).background(Palette.card).clickable { onBack() },
                    contentAlignment = Alignment.Center) { Text("‹", color = Palette.text, fontSize = 26.sp) }
                Spacer(Modifier.width(8.dp))
                // 搜索框：圆角+放大镜
                Row(
                    Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(8.dp)).background(Palette.card)
                        .padding(horizontal = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("⌕", color = TextGray, fontSize = 18.sp)
                    Spacer(Modifier.width(5.dp))
                    BasicTextField(
                        value = searchText, onValueChange = { searchText = it },
                        modifier = Modifier.weight(1f),
                        textStyle = TextStyle(color = Palette.text, fontSize = 14.sp), singleLine = true,
                        decorationBox = { inner ->
                            if (searchText.isBlank()) Text("搜索地点", color = TextGray, fontSize = 14.sp)
                            inner()
                        }
                    )
                    // 搜索按钮
                    Text("搜索",
                        color = WeChatGreen, fontSize = 13.sp, modifier = Modifier.clickable {
                            // The helper cannot write these locals directly, so every piece of
                            // state it changes is passed in as a setter.
                            searchPoi(context, searchText, searching, { s -> searching = s },
                                { e -> stillErr = e }, { c -> centerLL = c }, { r -> pois = r })
                        }.padding(4.dp)
                    )
                }
            }
            // 搜索结果下拉：点条目移动地图
            if (searching) Text("搜索中…", color = TextGray, fontSize = 12.sp,
                modifier = Modifier.padding(8.dp))
            // Any non-blank error is shown under the search box and stays until searchPoi clears
            // it.
            if (stillErr.isNotBlank()) Text(stillErr, color = Color(0xFFE64340), fontSize = 12.sp,
                modifier = Modifier.padding(8.dp))
            if (pois.isNotEmpty()) {
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 300.dp).padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(Palette.card)
                ) {
                    items(pois) { p ->
                        Column(Modifier.fillMaxWidth().clickable {
                            val ll = p.latLonPoint
                            val target = LatLng(ll.latitude, ll.longitude)
                            // Centres the map on the POI at zoom 17, with tilt and bearing reset
                            // to 0.
                            map?.moveCamera(CameraUpdateFactory.newCameraPosition(
                                CameraPosition(target, 17f, 0f, 0f)))
                            val nm = p.title ?: ""; val ad = p.snippet ?: ""
                            placeName = nm; address = ad
                            // The search box shows "name address", or just the name when the POI
                            // has no address.
                            searchText = if (ad.isBlank()) nm else "$nm $ad"
                            // Emptying the list hides the dropdown.
                            pois = emptyList()
                        }.padding(horizontal = 12.dp, vertical = 9.dp)) {
                            // softWrap is off, so each result keeps its title and address to one
                            // line apiece.
                            Text(p.title ?: "", color = Palette.text, fontSize = 14.sp, softWrap = false)
                            if (!p.snippet.isNullOrBlank())
                                Text(p.snippet, softWrap = false, color = TextGray, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // 定位按钮（MY_LOCATION_BUTTON 已关 · 自画 ◎）
        Box(
            Modifier.align(Alignment.CenterEnd).padding(end = 14.dp, bottom = 130.dp)
                .size(42.dp).clip(RoundedCornerShape(50)).background(Palette.card).clickable {
                    // With permission, locate at once. Otherwise ask first; the launcher callback
                    // above locates on grant.
                    if (Loc.hasPermission(context))
                        locateMe(context, scope, { m -> map = m }, { ll -> centerLL = ll },
                            { p -> placeName = p }, { a -> address = a }, { acc -> accuracyM = acc }, { j -> geoJob = j })
                    else permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                },
            contentAlignment = Alignment.Center
        ) { Text("◎", color = WeChatGreen, fontSize = 22.sp) }

        // ── 底部：地点名 + 地址 + 取消/发送 ──
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Palette.card).padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // A snapshot of the centre from this composition; Send uses this value.
            val ll = centerLL
            Text(if (placeName.isNotBlank()) placeName else "正在获取地址…",
                color = Palette.text, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(if (address.isNotBlank()) address else "拖动地图或点击 ◎ 定位",
                color = TextGray, fontSize = 12.sp, maxLines = 2)
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                TextButton(onClick = { onBack() }) {
                    Text("取消", color = Palette.blueBright, fontSize = 16.sp)
                }
                TextButton(
                    onClick = {
                        val p = ll ?: return@TextButton
                        val name = placeName.ifBlank { "我的位置" }
                        val addr = address
                        onSend(LocPoint(name, addr, p.latitude, p.longitude, accuracyM))
                    }
                ) {
                    Text("发送这个位置", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
    // 首次需要权限时申请
    if (needPerm && !Loc.hasPermission(context)) {
        // needPerm is cleared before launching, so the next recomposition drops this block and the
        // request is not repeated. The outer check also skips the request if permission arrived in
        // the meantime.
        LaunchedEffect(Unit) { needPerm = false; permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }
}
