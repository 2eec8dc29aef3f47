/*
 * Builds the Compose location screens: a chat card that opens an external map app, two AMap-based
 * point pickers, and a live-location banner, plus helpers that post live-location events. The
 * first picker keeps its state in MutableState holders and passes the holders themselves to the
 * top-level helpers locateMe, moveTo, reverseGeocode and searchPoi. Those helpers write results
 * back from coroutines and SDK callbacks, which recomposes the screen. The map's settled camera
 * center is the chosen point, and a delayed reverse geocode fills in the name and address; a newer
 * request cancels the pending one through a shared job holder. The second picker runs inside a
 * Dialog and resolves addresses with android.location.Geocoder.
 */
package com.dalvanix.jialian

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.net.Uri
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 点击地图消息卡片打开地图：能解析出坐标时，无名称用标准 geo: URI，有名称用高德；
    否则直接打开原始 geo 字符串（为空时用 geo:0,0）。 */
private fun openGeo(ctx: Context, geo: String, name: String) {
    // Parsing, the URI choice and startActivity all sit inside this try, so any exception ends in
    // the error toast instead of crashing the card's click handler. This includes having no app
    // that can handle the intent.
    try {
        // Trace: "geo:31.2,121.5?q=x" loses the "geo:" prefix, then everything from "?" on, and
        // "31.2,121.5" splits into two parts. Any parts after the second are ignored.
        val coord = geo.removePrefix("geo:").substringBefore("?").split(",")
        // An empty geo string splits into one empty part and goes to the raw-URI path below, where
        // it is replaced by geo:0,0.
        if (coord.size >= 2) {
            val lat = coord[0].toDoubleOrNull()
            val lng = coord[1].toDoubleOrNull()
            // A part that is not a number, e.g. "abc,121.5", also falls through to the raw-URI
            // path.
            if (lat != null && lng != null) {
                val uriStr = if (name.isBlank()) {
                    Loc.geoUri(lat, lng)
                } else {
                    Loc.amapUri(lat, lng, name)
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that is not an
                // Activity.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uriStr))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // This return skips the raw-URI fallback once a parsed URI has been started.
                return
            }
        }
        // 坐标无法解析 → 原样交给系统处理
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(geo.ifBlank { "geo:0,0" }))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (_: Exception) { RainToast.error(ctx, "没有可用的地图应用") }
}

/** 聊天里的“地图消息”卡片：地图缩略 + 名称、地址，点击打开地图。 */
@Composable
fun LocationMessageCard(m: ChatMsg) {
    val ctx = LocalContext.current
    // The card title falls back from geoName to the message text and then to a fixed label, so it
    // is never blank. Because this name is passed to openGeo, that function takes its named branch
    // whenever the coordinates parse.
    val name = m.geoName.ifBlank { m.text.ifBlank { "我的位置" } }
    // A blank address shows a fixed prompt instead of an empty line.
    val addr = m.geoAddr.ifBlank { "查看地图" }
    Row(
        modifier = Modifier
            .width(246.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Palette.card)
            .clickable { openGeo(ctx, m.geo, name) }
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 64dp thumbnail with a drawn pin icon, not a real map tile; no network or map SDK
        // is used for the card.
        Box(
            modifier = Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color(0xFFE8EFE4)),
            contentAlignment = Alignment.Center,
        ) {
            // The literal sizes such as 24f are raw pixels in the DrawScope. Positions come from
            // size, which is the canvas size in pixels.
            Canvas(Modifier.fillMaxSize()) {
                // The pin anchor sits slightly right of center and slightly above it, at 52% of
                // the width and 48% of the height.
                val cx = size.width * 0.52f
                val cy = size.height * 0.48f
                val major = 24f
                val minor = 19f
                // A yellow road strip 5px tall, starting 22px above the bottom and inset 4px on
                // both sides.
                drawRoundRect(
                    color = Color(0xFFF9B937),
                    topLeft = Offset(4f, size.height - 22f),
                    size = Size(size.width - 8f, 5f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
                // The three dots sit at the left end, the middle and the right end of the strip.
                // For a 168px width, x = 4 + i·80, which gives 4, 84 and 164.
                repeat(3) { i ->
                    val x = 4f + i * (size.width - 8f) / 2f
                    drawCircle(Color(0xFFF9B937), 2f, Offset(x, size.height - 20f))
                }
                // The pin head is an oval major wide and minor tall. It spans from cy − minor down
                // to cy, so its bottom edge lies on cy.
                drawOval(
                    color = Color(0xFF1AAD19),
                    topLeft = Offset(cx - major / 2f, cy - minor),
                    size = Size(major, minor),
                )
                // The white dot is 46% of minor above cy, which places it inside the oval head.
                drawCircle(Color.White, 5.5f, Offset(cx, cy - minor * 0.46f))
                // The triangular tail starts just below the head and points down to 10px above the
                // bottom, toward the road strip.
                drawPath(
                    path = Path().apply {
                        moveTo(cx - 8f, cy + 4f)
                        lineTo(cx, size.height - 10f)
                        lineTo(cx + 8f, cy + 4f)
                        close()
                    },
                    color = Color(0xFF1AAD19),
                )
            }
        }
        Spacer(Modifier.width(9.dp))
        // weight(1f) lets the text column take whatever remains of the 246dp width after the
        // thumbnail and spacer.
        Column(Modifier.weight(1f)) {
            Text(
                name,
                fontSize = 14.sp,
                color = Palette.text,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
            Spacer(Modifier.height(3.dp))
            // The address may take two lines, while the name above is clipped to one.
            Text(
                addr,
                fontSize = 11.sp,
                color = textGray,
                maxLines = 2,
            )
            Spacer(Modifier.height(5.dp))
            Text("查看地图 ›", fontSize = 11.sp, color = weChatGreen)
        }
    }
}

// ============================================================
// 地图选点：地图 + 搜索地点 + 定位按钮 + 发送
// ============================================================
@Composable
fun LocationPickerScreen(onBack: () -> Unit, onSend: (LocPoint) -> Unit) {
    // While this screen is composed, the system back gesture goes to onBack instead of the default
    // handler.
    BackHandler { onBack() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The MapView is created once per composition lifetime. Its lifecycle calls are made by hand
    // in the LaunchedEffect and DisposableEffect below.
    val mapView = remember { MapView(context) }

    // Each state exists both as a holder, which is handed to the top-level helpers, and as a
    // delegated var, which is read in composition. Both access the same value.
    val mapState = remember { mutableStateOf<AMap?>(null) }; var map by mapState
    // centerLL is null until the first camera settle or location fix. While it is null, the send
    // button returns without calling onSend.
    val centerLLState = remember { mutableStateOf<LatLng?>(null) }; var centerLL by centerLLState  // 屏幕中心 = 所选点
    val placeNameState = remember { mutableStateOf("") }; var placeName by placeNameState  // 地点名
    val addressState = remember { mutableStateOf("") }; var address by addressState  // 地址
    // accuracyM stays 0 unless locateMe obtained a location. It is sent along with the point.
    val accuracyMState = remember { mutableStateOf(0f) }; var accuracyM by accuracyMState  // 定位精度
    val searchTextState = remember { mutableStateOf("") }; var searchText by searchTextState
    val searchingState = remember { mutableStateOf(false) }; var searching by searchingState
    val poisState = remember { mutableStateOf(emptyList<PoiItem>()) }; var pois by poisState
    val searchErrState = remember { mutableStateOf("") }; var searchErr by searchErrState
    // geoJob holds the pending delayed reverse geocode so that a later camera settle or moveTo can
    // cancel it before it runs.
    val geoJobState = remember { mutableStateOf<Job?>(null) }; var geoJob by geoJobState
    // needPerm is raised when the screen opens without permission. It drives the one-time
    // permission request at the end of this composable.
    val needPermState = remember { mutableStateOf(false) }; var needPerm by needPermState

    // When permission is granted, the location fix starts immediately. When it is denied, only a
    // toast is shown and the map stays where it is.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) locateMe(context, scope, needPermState, accuracyMState, mapState, centerLLState, placeNameState, addressState, geoJobState)
        else RainToast.error(context, "需要位置权限才能定位")
    }

    // 首次进入：初始化地图 + 定位
    LaunchedEffect(Unit) {
        // onCreate and onResume must run before the map is used. Failures are ignored so that
        // locating still proceeds.
        try {
            mapView.onCreate(null); mapView.onResume()
        } catch (e: Exception) {
        }
        // Without permission, the request is deferred to the needPerm block instead of being
        // launched from this effect.
        if (!Loc.hasPermission(context)) {
            needPerm = true
        } else {
            // The nine holders are passed in so that locateMe and moveTo can write the fix, the
            // center and the later geocode results directly.
            locateMe(context, scope, needPermState, accuracyMState, mapState, centerLLState, placeNameState, addressState, geoJobState)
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
                    // update can run more than once. Each run stores the AMap in map state,
                    // reapplies the UI settings and assigns the camera listener again.
                    val a = mv.map
                    map = a
                    // The built-in zoom and location buttons are hidden; a custom ◎ button further
                    // down replaces the location control.
                    a.uiSettings.isZoomControlsEnabled = false
                    a.uiSettings.isMyLocationButtonEnabled = false
                    a.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
                        override fun onCameraChange(position: CameraPosition) {}
                        // When the camera settles, its target becomes the selected point
                        // immediately. Name and address follow later from the geocode.
                        override fun onCameraChangeFinish(position: CameraPosition) {
                            centerLL = position.target
                            // 移图后逆地理（debounce 0.5s）
                            geoJob?.cancel()
                            geoJob = scope.launch {
                                delay(500)
                                // The geocode runs against position.target captured by this
                                // callback, not against whatever centerLL holds when the delay
                                // ends.
                                reverseGeocode(context, addressState, placeNameState, position.target)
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
                    // decorationBox draws the placeholder only while the text is blank. It always
                    // calls inner() so the field stays editable.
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
                            // The helper writes these states itself, so each is passed in whole.
                            searchPoi(context, searchTextState, searchingState, searchErrState, centerLLState, poisState)
                        }.padding(4.dp)
                    )
                }
            }
            // 搜索结果下拉：点条目移动地图
            if (searching) Text("搜索中…", color = TextGray, fontSize = 12.sp,
                modifier = Modifier.padding(8.dp))
            // searchPoi clears this error when a new search starts, so an old message does not
            // linger beside new results.
            if (searchErr.isNotBlank()) Text(searchErr, color = dangerRed, fontSize = 12.sp,
                modifier = Modifier.padding(8.dp))
            // The dropdown shows only while results exist. Picking a row empties pois, which
            // closes the dropdown.
            if (pois.isNotEmpty()) {
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 300.dp).padding(top = 6.dp).clip(RoundedCornerShape(8.dp)).background(Palette.card)
                ) {
                    items(pois) { p ->
                        Column(Modifier.fillMaxWidth().clickable {
                            val ll = p.latLonPoint
                            val target = LatLng(ll.latitude, ll.longitude)
                            // The camera moves to the POI at zoom 17 with tilt and bearing 0.
                            // While map is still null the tap only updates the text states.
                            map?.moveCamera(CameraUpdateFactory.newCameraPosition(
                                CameraPosition(target, 17f, 0f, 0f)))
                            // Null title or snippet become empty strings so the name, address and
                            // search text never hold null.
                            val nm = p.title ?: ""; val ad = p.snippet ?: ""
                            placeName = nm; address = ad
                            // The search box echoes the choice, e.g. title "A" and snippet "B"
                            // give "A B". A blank snippet leaves only the title.
                            searchText = if (ad.isBlank()) nm else "$nm $ad"
                            pois = emptyList()
                        }.padding(horizontal = 12.dp, vertical = 9.dp)) {
                            // softWrap = false keeps each row on a single line.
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
                    // With permission the fix starts directly. Otherwise the launcher asks for it,
                    // and its callback starts the fix once permission is granted.
                    if (Loc.hasPermission(context))
                        locateMe(context, scope, needPermState, accuracyMState, mapState, centerLLState, placeNameState, addressState, geoJobState)
                    else permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                },
            contentAlignment = Alignment.Center
        ) { Text("◎", color = WeChatGreen, fontSize = 22.sp) }

        // ── 底部：地点名 + 地址 + 取消/发送 ──
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .background(Palette.card).padding(horizontal = 14.dp, vertical = 12.dp)
        ) {
            // A snapshot of the center for this composition. The send button uses it and does
            // nothing while it is null.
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
                // The name falls back to a fixed label, while the address is sent as-is even when
                // blank.
                TextButton(
                    onClick = {
                        val p = ll ?: return@TextButton
                        val name = placeName.ifBlank { "我的位置" }
                        onSend(LocPoint(name, address, p.latitude, p.longitude, accuracyM))
                    }
                ) {
                    Text("发送这个位置", color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
    // 首次需要权限时申请
    if (needPerm && !Loc.hasPermission(context)) {
        // needPerm is cleared before launching, so the enclosing if turns false and this effect
        // leaves composition after a single request.
        LaunchedEffect(Unit) { needPerm = false; permLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }
    }
}

/**
 * Thin accessors: each reads or writes state.value of the holder it receives, so a helper that
 * holds the holder affects the same state the composable reads.
 */
private fun readMap(state: MutableState<AMap?>) = state.value
private fun readCenter(state: MutableState<LatLng?>) = state.value
private fun readName(state: MutableState<String>) = state.value
private fun readAddress(state: MutableState<String>) = state.value
private fun readAccuracy(state: MutableState<Float>) = state.value
private fun writeAccuracy(state: MutableState<Float>, value: Float) { state.value = value }
private fun readSearchText(state: MutableState<String>) = state.value
private fun readSearching(state: MutableState<Boolean>) = state.value
private fun writeSearching(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readResults(state: MutableState<List<PoiItem>>) = state.value
private fun readSearchError(state: MutableState<String>) = state.value
private fun readGeocodeJob(state: MutableState<Job?>) = state.value
private fun readDenied(state: MutableState<Boolean>) = state.value
private fun writeDenied(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** 逆地理编码：中心点 → 地址/附近地标 */
internal fun reverseGeocode(
    ctx: Context,
    addressState: MutableState<String>,
    nameState: MutableState<String>,
    at: LatLng,
) {
    // A new GeocodeSearch is built on every call. Its listener writes straight into the two
    // holders, so the result shows up whenever the callback fires.
    try {
        val gs = GeocodeSearch(ctx)
        gs.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                // Only code 1000 with a non-null result changes anything. Any other outcome leaves
                // the name and address as they were.
                if (rCode == 1000 && result != null) {
                    val regeo = result.regeocodeAddress
                    if (regeo != null) {
                        // The address is overwritten even when formatAddress is null, and then
                        // becomes an empty string.
                        addressState.value = regeo.formatAddress.orEmpty()
                        // The first nearby POI title becomes the name. Without one the previous
                        // name is kept; if that is also blank, the name falls back to the address,
                        // then to the label. Example: no POIs, empty name, address "X路1号" gives
                        // the name "X路1号".
                        val nearby = regeo.pois?.firstOrNull()?.title
                        if (!nearby.isNullOrBlank()) nameState.value = nearby
                        if (nameState.value.isBlank()) {
                            nameState.value = addressState.value.ifBlank { "我的位置" }
                        }
                    }
                }
            }

            override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
        })
        // 200f is the query radius passed to RegeocodeQuery. The lookup is asynchronous, so this
        // function returns before the listener runs.
        gs.getFromLocationAsyn(
            RegeocodeQuery(
                LatLonPoint(at.latitude, at.longitude),
                200f,
                "autonavi",
            ),
        )
    } catch (_: Exception) {
        // 逆地理失败不影响主流程
    }
}

/** 移动到某点；未给名称和地址时自动逆地理取地址。 */
internal fun moveTo(
    scope: CoroutineScope,
    mapState: MutableState<AMap?>,
    centerState: MutableState<LatLng?>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    jobState: MutableState<Job?>,
    ctx: Context,
    target: LatLng,
    displayName: String = "",
    displayAddr: String = "",
) {
    // A null map skips the animation, and exceptions are ignored, so the state updates below
    // happen even when the camera cannot move.
    try {
        mapState.value?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(target, 17f),
        )
    } catch (_: Exception) {
    }
    // The center is set right away instead of waiting for the camera listener, so sending works
    // before the animation ends.
    centerState.value = target
    // Only non-blank values replace the name and address; blank arguments keep what is already
    // shown.
    if (displayName.isNotBlank()) nameState.value = displayName
    if (displayAddr.isNotBlank()) addressState.value = displayAddr
    // 名称和地址都未给出时，取消上一次逆地理并延迟后重新逆地理
    if (displayName.isBlank() && displayAddr.isBlank()) {
        // This shares jobState with the camera listener, which cancels and replaces it, so
        // whichever of the two schedules last is the lookup that runs.
        jobState.value?.cancel()
        jobState.value = scope.launch {
            delay(350L)
            reverseGeocode(ctx, addressState, nameState, target)
        }
    }
}

/** 定位：先在 IO 线程取位置，失败回退最后已知位置；无权限时置拒绝标记。 */
private fun locateMe(
    ctx: Context,
    scope: CoroutineScope,
    deniedState: MutableState<Boolean>,
    accuracyState: MutableState<Float>,
    mapState: MutableState<AMap?>,
    centerState: MutableState<LatLng?>,
    nameState: MutableState<String>,
    addressState: MutableState<String>,
    jobState: MutableState<Job?>,
) {
    // Permission is checked again here. The denied flag is the picker's needPerm holder, which
    // drives its permission request.
    if (!Loc.hasPermission(ctx)) {
        writeDenied(deniedState, true)
        return
    }
    // scope is the picker's remembered coroutine scope, so leaving the screen cancels a lookup
    // that is still running.
    scope.launch {
        // The current-location call runs on the IO dispatcher. A null result falls back to the
        // last known location.
        val loc =
            withContext(Dispatchers.IO) { CurrentLocationCall(ctx)(this) }
                ?: Loc.lastKnown(ctx)
        // When both sources return null, nothing changes and no message is shown.
        if (loc != null) {
            writeAccuracy(accuracyState, loc.accuracy)
            // No name or address is passed, so moveTo schedules a reverse geocode for the located
            // point.
            moveTo(
                scope,
                mapState,
                centerState,
                nameState,
                addressState,
                jobState,
                ctx,
                LatLng(loc.latitude, loc.longitude),
            )
        }
    }
}

/** POI 关键词搜索（最多 20 条）。 */
private fun searchPoi(
    ctx: Context,
    searchTextState: MutableState<String>,
    searchingState: MutableState<Boolean>,
    searchErrState: MutableState<String>,
    centerState: MutableState<LatLng?>,
    resultsState: MutableState<List<PoiItem>>,
) {
    // Blank input returns without touching any state, so an earlier error message or result list
    // stays visible.
    val queryText = readSearchText(searchTextState).trim()
    if (queryText.isBlank()) return
    // The searching flag is set and the error is cleared before the request starts. The listener
    // or the catch block below resets the flag.
    writeSearching(searchingState, true)
    searchErrState.value = ""
    try {
        // The type and city arguments are empty strings. Only the first page of up to 20 results
        // is requested.
        val query = PoiSearch.Query(queryText, "", "")
        query.pageSize = 20
        query.pageNum = 1
        val ps = PoiSearch(ctx, query)
        val center = readCenter(centerState)
        // With a known center, the search is bounded to a 50000 radius around it. Before any fix
        // or drag, the search has no bound.
        if (center != null) {
            ps.setBound(
                PoiSearch.SearchBound(
                    LatLonPoint(center.latitude, center.longitude),
                    50000,
                    true,
                ),
            )
        }
        ps.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            // The flag is reset first on every callback. A success with null pois stores an empty
            // list and shows the not-found message. Other codes keep the previous results and show
            // the failure text.
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                writeSearching(searchingState, false)
                if (rCode == 1000 && result != null) {
                    resultsState.value = result.pois ?: emptyList()
                    if (readResults(resultsState).isEmpty()) searchErrState.value = "没有找到相关地点"
                } else {
                    searchErrState.value = "搜索失败，请检查网络或定位"
                }
            }

            override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
        })
        // The request is asynchronous. Only exceptions thrown while building or starting it reach
        // the catch below.
        ps.searchPOIAsyn()
    } catch (e: Exception) {
        // Building or starting the request failed. The exception message is shown, or a fixed text
        // when it has none.
        writeSearching(searchingState, false)
        searchErrState.value = "搜索失败：${e.message ?: "地图服务不可用"}"
    }
}

// ───────── 定位工具 ─────────

/**
 * 对一个坐标做反向地理编码，使用 android.location.Geocoder。失败回退到坐标串。
 */
private fun reverseGeocode(ctx: Context, lat: Double, lng: Double, cb: (String) -> Unit) {
    // This overload works by coordinates with a callback instead of state holders. On API 33 and
    // above cb is called from the Geocoder listener, otherwise synchronously on the calling
    // thread.
    try {
        // Without a Geocoder the coordinates themselves are reported. For example, (31.2, 121.5)
        // gives "31.200000,121.500000".
        if (!Geocoder.isPresent()) { cb(coordinateText(lat, lng)); return }
        val gc = Geocoder(ctx, Locale.CHINA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gc.getFromLocation(lat, lng, 1) { addr ->
                cb(
                    formatAddress(addr.firstOrNull()) ?: coordinateText(lat, lng),
                )
            }
        } else {
            // The pre-33 overload is synchronous and returns a list that may be null, which the
            // safe call handles.
            val addr = @Suppress("DEPRECATION") gc.getFromLocation(lat, lng, 1)
            cb(formatAddress(addr?.firstOrNull()) ?: coordinateText(lat, lng))
        }
    } catch (_: Exception) { cb(coordinateText(lat, lng)) }
}

/**
 * The address is built from locality (or subAdminArea), thoroughfare and featureName, with nulls
 * and duplicates dropped. For example, "A", "B", "B" gives "A B". When all are null, the result is
 * blank, so it returns null and callers fall back to coordinates.
 */
private fun formatAddress(a: Address?): String? {
    if (a == null) return null
    return listOfNotNull(a.locality ?: a.subAdminArea, a.thoroughfare, a.featureName)
        .distinct().joinToString(separator = " ")
        .ifBlank { null }
}

/**
 * The text is city, adName, snippet and title, with blank and repeated parts removed. For example,
 * "X", "Y", null, "Z" gives "X Y Z". An empty result makes selectPoi use the title.
 */
private fun formatPoi(poi: PoiItem): String =
    listOf(poi.cityName, poi.adName, poi.snippet, poi.title)
        .filterNot { it.isNullOrBlank() }
        .distinct()
        .joinToString(separator = " ")

/**
 * Six decimal places in the default locale, separated by a comma.
 */
private fun coordinateText(lat: Double, lng: Double): String = "%.6f,%.6f".format(lat, lng)

// ───────── 地址选择器 ─────────
/** 选中结果：标题(更短) + 完整地址 + 经纬度 */
data class PickerSelection(val title: String, val address: String, val lat: Double, val lng: Double)

/** 地图选点：拖动地图或搜索地点，选中后发送位置。 */
@Suppress("LongMethod")
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LocationPickerScreen(initialLat: Double, initialLng: Double, onCancel: () -> Unit, onPick: (PickerSelection) -> Unit) {
    val ctx = LocalContext.current
    var mapRef by remember { mutableStateOf<AMap?>(null) }
    // The center starts at the given coordinates, so the address lookup has a point from the first
    // composition.
    var center by remember { mutableStateOf(LatLng(initialLat, initialLng)) }
    // A placeholder shown until the first geocode writes a real address.
    var address by remember { mutableStateOf("加载中…") }
    var keyword by remember { mutableStateOf("") }
    var selectedTitle by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<PoiItem>>(emptyList()) }
    var searchStatus by remember { mutableStateOf("输入关键词后点击“搜索”") }
    val searchScope = rememberCoroutineScope()
    // A single job slot, passed as getter/setter lambdas to both reverseFetchWhenCenterChanges and
    // doRunSearch. On dispose, the effect below cancels whatever job it holds.
    var pickerSearchJob by remember { mutableStateOf<Job?>(null) }
    DisposableEffect(Unit) {
        onDispose { pickerSearchJob?.cancel() }
    }

    // The lambda resolves the coordinates with the Geocoder overload and writes the text into
    // address.
    reverseFetchWhenCenterChanges(center, { pickerSearchJob }, { pickerSearchJob = it }) { lat, lng ->
        reverseGeocode(ctx, lat, lng) { a -> address = a }
    }

    // Selecting a POI moves the center, stores its title for highlighting and sending, and zooms
    // to 15. A null mapRef skips only the camera move.
    fun selectPoi(poi: PoiItem) {
        val latLng = poi.latLonPoint
        center = LatLng(latLng.latitude, latLng.longitude)
        selectedTitle = poi.title
        // The address comes from formatPoi, or from the title when formatPoi returns an empty
        // string.
        address = formatPoi(poi).ifBlank { poi.title }
        mapRef?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))
    }

    // The last lambda receives a nullable PoiItem and selects it only when it is non-null.
    fun runSearch() {
        doRunSearch(
            ctx,
            keyword,
            { pickerSearchJob }, { pickerSearchJob = it }, searchScope,
            { results = it }, { searchStatus = it }, { kw -> kw?.let { selectPoi(it) } },
        )
    }

    // With usePlatformDefaultWidth off, the Surface's padding and 78% height set the dialog's size
    // instead of the platform default.
    Dialog(onDismissRequest = onCancel, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.padding(12.dp).fillMaxWidth().fillMaxHeight(0.78f),
            shape = RoundedCornerShape(8.dp),
            color = Color.White
        ) {
            Box(Modifier.fillMaxSize()) {
                // 地图就绪后开启定位蓝点；镜头移动时更新中心坐标
                lazyLoad(mapRef, { readLocatedMap(ctx, it) },
                    { mapRef = it },
                    { zoomTo(it, initialLat, initialLng) }) { map ->
                    applyMyLocation(map)
                    // On every camera change the center follows the map target and selectedTitle
                    // is cleared. After that, no row stays highlighted and sending falls back to
                    // the address as the title.
                    map.setOnCameraChangeListener(onCamera { c ->
                        val lat = c.target.latitude
                        val lng = c.target.longitude
                        center = LatLng(lat, lng)
                        selectedTitle = ""
                    })
                }
                CenterMarker(center) // 固定在正中的针状标记

                // 地址搜索 + 结果列表：可直接选真实地点。
                Column(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(12.dp)) {
                    // The TextField takes the row's remaining width through weight(1f), with the
                    // button beside it.
                    FlowRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Color.White.copy(alpha = 0.96f))
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        maxItemsInEachRow = 4,
                    ) {
                        TextField(
                            value = keyword,
                            onValueChange = { keyword = it },
                            modifier = Modifier.weight(1f),
                            singleLine = true,
                            placeholder = { Text("搜索地址、地标") },
                            shape = RoundedCornerShape(8.dp),
                            colors = TextFieldDefaults.colors(
                                focusedContainerColor = Color.Transparent,
                                unfocusedContainerColor = Color.Transparent,
                                focusedIndicatorColor = Color.Transparent,
                                unfocusedIndicatorColor = Color.Transparent,
                            ),
                        )
                        // The button is enabled only for non-blank input after trimming. runSearch
                        // reads keyword when it is clicked.
                        TextButton(
                            enabled = keyword.trim().isNotEmpty(),
                            onClick = ::runSearch,
                        ) {
                            Text("搜索", fontWeight = FontWeight.SemiBold)
                        }
                    }
                    // Black text while there are no results, grey once a list is showing.
                    Text(
                        searchStatus,
                        color = if (results.isEmpty()) Color.Black else Color(0xFF555555),
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Color.White.copy(alpha = 0.96f))
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    )
                    if (results.isNotEmpty()) {
                        LazyColumn(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .fillMaxWidth()
                                .heightIn(max = 180.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.96f))
                        ) {
                            // Selection compares titles, so every row whose title equals
                            // selectedTitle is marked.
                            items(results) { poi ->
                                PoiRow(
                                    poi = poi,
                                    selected = poi.title == selectedTitle,
                                    onClick = { selectPoi(poi) },
                                )
                            }
                        }
                    }
                }

                // 顶栏：白底取消(灰) / 当前地址(粗体) / 发送(绿)
                Row(
                    Modifier.align(Alignment.TopStart).fillMaxWidth().padding(top = 176.dp)
                        .background(Color.White).padding(horizontal = 8.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The bar sits at a fixed 176dp offset from the top, below the search column.
                    TextButton(onClick = onCancel) { Text("取消", color = Color.Gray) }
                    Text(address, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
                    // The title falls back to the address. The coordinates are the current center,
                    // which follows the camera or the picked POI.
                    TextButton(onClick = {
                        onPick(PickerSelection(
                            selectedTitle.ifBlank { address }, address, center.latitude, center.longitude,
                        ))
                    }) { Text("发送", color = Green, fontWeight = FontWeight.SemiBold) }
                }
            }
        }
    }
}

/** 实时位置地图的缩放比例。 */
private fun readLiveZoom(state: MutableState<Float>): Float = state.value
/** 向后端发一条 rain.live_location 事件（后台线程发送，失败忽略）。 */
internal fun sendLiveLocation(session: String, roomId: String, action: String, location: Location?) {
    // A null location sends nothing.
    location ?: return
    try {
        // Coordinates use seven decimals with Locale.US so the separator is always a dot, e.g.
        // 31.2 gives "31.2000000". The accuracy is sent as a string, ts in epoch milliseconds, and
        // the name as an empty string when unset.
        val body = JSONObject()
            .put("action", action).put("session", session)
            .put("lat", "%.7f".format(Locale.US, location.latitude))
            .put("lng", "%.7f".format(Locale.US, location.longitude))
            .put("acc", location.accuracy.toString())
            .put("ts", System.currentTimeMillis())
            .put("name", Api.displayName.orEmpty())
        // Each call starts a new thread, and runCatching discards any failure from sendEvent.
        Thread { runCatching { Api.sendEvent(roomId, "rain.live_location", body) } }.start()
    } catch (_: Exception) { }
}

/** 共享人数提示：无人加入时显示等待，否则显示共享人数（含自己）。 */
internal fun sharingCountText(peers: MutableState<List<LivePeer>>): String =
    if (readLivePeers(peers).isEmpty()) "等待对方加入…"
    else "${readLivePeers(peers).size + 1} 人正在共享"

// ───────── 聊天里的共享位置 ─────────

/** 提示对方正在共享实时位置的横幅，点击查看地图。 */
@Composable
fun LiveLocationBanner(count: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFE8F5E9))          // 浅绿
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📍", fontSize = 17.sp); Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("对方正在共享实时位置", color = Color(0xFF1B5E20), fontSize = 13.sp, fontWeight = FontWeight.Medium)
            // count + 1 adds the current user, e.g. count 1 shows 2 people sharing.
            Text("共 ${count + 1} 人在共享，点击查看地图", color = Color(0xFF4E7A52), fontSize = 11.sp)
        }
        Text("查看 ›", color = Color(0xFF1B5E20), fontSize = 12.sp)
    }
}
// 地图选点与实时位置界面的状态读写
private fun setPickerMap(state: MutableState<AMap?>, map: AMap) { state.value = map }
/**
 * Each setter replaces state.value with the given value. List setters store the passed list, so a
 * change has to come as a new list rather than an in-place mutation.
 */
internal fun setPickerPoint(state: MutableState<LatLng>, point: LatLng) { state.value = point }
private fun setPickerAddress(state: MutableState<String>, address: String) { state.value = address }
private fun setPickerKeyword(state: MutableState<String>, keyword: String) { state.value = keyword }
internal fun setPickerSelected(state: MutableState<String>, selected: String) { state.value = selected }
internal fun setPickerResults(state: MutableState<List<PoiItem>>, results: List<PoiItem>) { state.value = results }
private fun setPickerStatus(state: MutableState<String>, status: String) { state.value = status }
internal fun setPickerJob(state: MutableState<Job?>, job: Job?) { state.value = job }
private fun setLiveMap(state: MutableState<AMap?>, map: AMap) { state.value = map }
internal fun setLiveLocation(state: MutableState<Location?>, location: Location) { state.value = location }
internal fun setLivePeers(state: MutableState<List<LivePeer>>, peers: List<LivePeer>) { state.value = peers }
private fun readLiveMap(state: MutableState<AMap?>): AMap? = state.value
internal fun readLiveLocation(state: MutableState<Location?>): Location? = state.value
internal fun setLiveZoom(state: MutableState<Float>, zoom: Float) { state.value = zoom }
private fun readLivePeers(state: MutableState<List<LivePeer>>): List<LivePeer> = state.value
private fun readLiveFirstFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setLiveFirstFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLiveSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setLiveSecondFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
