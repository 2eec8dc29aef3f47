package com.dalvanix.jialian

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.os.Build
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import kotlinx.coroutines.Job
import org.json.JSONObject
import java.util.Locale

// ───────── 定位工具 ─────────

/**
 * 对一个坐标做反向地理编码，使用 android.location.Geocoder。失败回退到坐标串。
 */
private fun reverseGeocode(ctx: Context, lat: Double, lng: Double, cb: (String) -> Unit) {
    try {
        // Without a platform geocoder the callback gets the plain coordinate text straight away.
        if (!Geocoder.isPresent()) { cb(coordinateText(lat, lng)); return }
        val gc = Geocoder(ctx, Locale.CHINA)
        // From API 33 the listener overload delivers the result asynchronously. Older versions use
        // the deprecated overload, which blocks the calling thread while it looks up the address.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gc.getFromLocation(lat, lng, 1) { addr ->
                cb(
                    formatAddress(addr.firstOrNull()) ?: coordinateText(lat, lng),
                )
            }
        } else {
            // On this older path the returned list may be null, so it is guarded before
            // firstOrNull.
            val addr = @Suppress("DEPRECATION") gc.getFromLocation(lat, lng, 1)
            // Any thrown exception, such as a failed lookup or out-of-range coordinates, is caught
            // below and also reported as coordinate text.
            cb(formatAddress(addr?.firstOrNull()) ?: coordinateText(lat, lng))
        }
    } catch (_: Exception) { cb(coordinateText(lat, lng)) }
}

private fun formatAddress(a: Address?): String? {
    if (a == null) return null
    // The city falls back to the sub-admin area. distinct drops a featureName that repeats the
    // street, and an all-blank result becomes null so callers show coordinates instead.
    return listOfNotNull(a.locality ?: a.subAdminArea, a.thoroughfare, a.featureName)
        .distinct().joinToString(separator = " ")
        .ifBlank { null }
}

/**
 * Blank parts and repeats are skipped. If every part is blank the result is an empty string, which
 * selectPoi replaces with the title.
 */
private fun formatPoi(poi: PoiItem): String =
    listOf(poi.cityName, poi.adName, poi.snippet, poi.title)
        .filterNot { it.isNullOrBlank() }
        .distinct()
        .joinToString(separator = " ")

/**
 * Six decimals, for example (39.9, 116.4) gives "39.900000,116.400000".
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
    var center by remember { mutableStateOf(LatLng(initialLat, initialLng)) }
    var address by remember { mutableStateOf("加载中…") }
    var keyword by remember { mutableStateOf("") }
    // This stays empty unless a search result was tapped. Sending then uses the address as the
    // title.
    var selectedTitle by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<PoiItem>>(emptyList()) }
    var searchStatus by remember { mutableStateOf("输入关键词后点击“搜索”") }
    val searchScope = rememberCoroutineScope()
    // One job slot is shared by the search and the reverse-geocode fetch, and both get its getter
    // and setter.
    var pickerSearchJob by remember { mutableStateOf<Job?>(null) }
    // The pending job is cancelled when the dialog leaves composition, so it cannot write into
    // state that is gone.
    DisposableEffect(Unit) {
        onDispose { pickerSearchJob?.cancel() }
    }

    reverseFetchWhenCenterChanges(center, { pickerSearchJob }, { pickerSearchJob = it }) { lat, lng ->
        reverseGeocode(ctx, lat, lng) { a -> address = a }
    }

    fun selectPoi(poi: PoiItem) {
        val latLng = poi.latLonPoint
        // Center is moved before the camera animates, so the pin and the address show the POI at
        // once.
        center = LatLng(latLng.latitude, latLng.longitude)
        selectedTitle = poi.title
        // If every part of the POI is blank, the POI title is shown as the address.
        val place = formatPoi(poi).ifBlank { poi.title }
        address = place
        // Zoom level 15 is applied when jumping to a picked result.
        mapRef?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, 15f))
    }

    fun runSearch() {
        // A null pick from the search leaves the current selection unchanged.
        doRunSearch(
            ctx,
            keyword,
            { pickerSearchJob }, { pickerSearchJob = it }, searchScope,
            { results = it }, { searchStatus = it }, { kw -> kw?.let { selectPoi(it) } },
        )
    }

    // The platform default width is turned off so the surface fills the screen width minus its
    // 12dp padding, at 78% of the height.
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
                    // Dragging the map makes its center the picked point and clears the chosen POI
                    // title. The address is then refetched for the new center.
                    map.setOnCameraChangeListener(onCamera { c ->
                        val lat = c.target.latitude
                        val lng = c.target.longitude
                        center = LatLng(lat, lng)
                        selectedTitle = ""
                    })
                }
                // The pin is drawn over the middle of the map, so the sent coordinates are always
                // the map center, not a tapped point.
                CenterMarker(center) // 固定在正中的针状标记

                // 地址搜索 + 结果列表：可直接选真实地点。
                Column(Modifier.align(Alignment.TopStart).fillMaxWidth().padding(12.dp)) {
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
                        // weight(1f) lets the field take the row's leftover width beside the
                        // button.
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
                        // The button is disabled while the keyword is empty or only whitespace.
                        TextButton(
                            enabled = keyword.trim().isNotEmpty(),
                            onClick = ::runSearch,
                        ) {
                            Text("搜索", fontWeight = FontWeight.SemiBold)
                        }
                    }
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
                        // The list is capped at 180dp so it scrolls instead of covering the map.
                        LazyColumn(
                            modifier = Modifier
                                .padding(top = 6.dp)
                                .fillMaxWidth()
                                .heightIn(max = 180.dp)
                                .clip(RoundedCornerShape(8.dp))
                                .background(Color.White.copy(alpha = 0.96f))
                        ) {
                            // Highlighting matches by title, so several results with the same
                            // title all show as selected.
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
                    TextButton(onClick = onCancel) { Text("取消", color = Color.Gray) }
                    Text(address, fontWeight = FontWeight.Bold, fontSize = 14.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f).padding(horizontal = 4.dp))
                    // With no POI chosen, the title falls back to the current address. The
                    // coordinates always come from the center.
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
private fun readLiveZoom(state: MutableState<Float>): Float = (state as State<Float>).value
/** 向后端发一条 rain.live_location 事件（后台线程发送，失败忽略）。 */
internal fun sendLiveLocation(session: String, roomId: String, action: String, l: Location?) {
    // A null location sends nothing.
    l ?: return
    try {
        // Building the JSON can throw. The catch below swallows that, so the caller never sees an
        // error.
        val body = JSONObject()
            .put("action", action).put("session", session)
            .put("lat", "%.7f".format(Locale.US, l.latitude))
            .put("lng", "%.7f".format(Locale.US, l.longitude))
            .put("acc", l.accuracy.toString())
            .put("ts", System.currentTimeMillis())
            .put("name", Api.displayName.orEmpty())
        // Each call starts a new thread. runCatching drops any send failure, and nothing retries.
        Thread { runCatching { Api.sendEvent(roomId, "rain.live_location", body) } }.start()
    } catch (_: Exception) { }
}

/** 共享人数提示：无人加入时显示等待，否则显示共享人数（含自己）。 */
private fun accuracyState(peers: MutableState<List<LivePeer>>): String =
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
            // One is added to the count to include the current user, so count 1 shows 2 people.
            Text("共 ${count + 1} 人在共享，点击查看地图", color = Color(0xFF4E7A52), fontSize = 11.sp)
        }
        Text("查看 ›", color = Color(0xFF1B5E20), fontSize = 12.sp)
    }
}
// 地图选点与实时位置界面的状态读写
private fun setPickerMap(state: MutableState<AMap?>, map: AMap) { state.value = map }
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
