/*
 * Holds small pieces for a map point picker: a MapView host that hands its map over once, camera
 * and marker helpers, a fixed centre pin, a POI row, a delayed reverse lookup and a keyword POI
 * search. The caller owns all state, including the map, the pending job and the results, and
 * passes getters and setters in, so none of these functions keeps state. The lookup and the search
 * share one job slot, so starting either cancels the other's pending lookup.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 弹窗版地图选点（LocationUi.kt 第二个 LocationPickerScreen）用到的地图、标记、搜索小件

/** 地图视图：第一次拿到地图时交给 set，先 first（定镜头）再 ready（监听等）。 */
@Composable
internal fun lazyLoad(map: AMap?, read: (MapView) -> AMap, set: (AMap) -> Unit, first: (AMap) -> Unit, ready: (AMap) -> Unit) {
    // update runs again on recomposition, and the null check runs set, first and ready once, in
    // that order, provided set makes the caller's map non-null.
    AndroidView(factory = { MapView(it) }, modifier = Modifier.fillMaxSize(), update = { mv ->
        if (map == null) read(mv).also { set(it); first(it); ready(it) }
    })
}

/** 地图，已知自己位置时先标上“我” */
internal fun readLocatedMap(ctx: Context, mv: MapView): AMap = mv.map.apply {
    // The marker is added only when lastKnown returns a fix; otherwise the map comes back with no
    // marker.
    Loc.lastKnown(ctx)?.let { addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title("我")) }
}

/**
 * moveCamera jumps without animation, at zoom level 15.
 */
internal fun zoomTo(map: AMap, lat: Double, lng: Double) = map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(lat, lng), 15f))

/** 定位按钮交给地图自己（替代自画 ◎） */
internal fun applyMyLocation(map: AMap) { map.uiSettings.isMyLocationButtonEnabled = true; map.uiSettings.isZoomControlsEnabled = false }

/** 镜头停下时回调 */
internal fun onCamera(done: (CameraPosition) -> Unit) = object : AMap.OnCameraChangeListener {
    // The in-motion callback is left empty, so done runs only once the camera stops rather than on
    // every frame.
    override fun onCameraChange(position: CameraPosition) {}
    override fun onCameraChangeFinish(position: CameraPosition) = done(position)
}

@Composable
internal fun BoxScope.CenterMarker(center: LatLng) = Column(Modifier.align(Alignment.Center).padding(bottom = 30.dp), horizontalAlignment = Alignment.CenterHorizontally) {
    Text("📍", fontSize = 30.sp)
    // Five decimals, e.g. a latitude of 31.2304167 shows as 31.23042.
    Text("%.5f, %.5f".format(center.latitude, center.longitude), fontSize = 10.sp, color = textGray)
}

@Composable
internal fun PoiRow(poi: PoiItem, selected: Boolean, onClick: () -> Unit) =
    Column(Modifier.fillMaxWidth().clickable(onClick = onClick).background(if (selected) Color(0xFFE8F5E9) else Color.Transparent).padding(horizontal = 12.dp, vertical = 8.dp)) {
        // A null title shows as an empty line rather than failing.
        Text(poi.title.orEmpty(), fontSize = 14.sp, color = if (selected) weChatGreen else Color.Black, maxLines = 1)
        if (!poi.snippet.isNullOrBlank()) Text(poi.snippet, fontSize = 11.sp, color = textGray, maxLines = 1)
    }

/** 中心点停稳 0.4 s 后取地址；新的中心取消上一次 */
@Composable
internal fun reverseFetchWhenCenterChanges(center: LatLng, job: () -> Job?, setJob: (Job?) -> Unit, fetch: (Double, Double) -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on center, so each new centre reruns the effect; a move at 0 ms and another at 300 ms
    // cancels the first, and one fetch runs near 700 ms.
    LaunchedEffect(center) {
        job()?.cancel()
        // Launched in a remembered scope rather than inside the effect, so the handle stored
        // through setJob can also be cancelled by the search.
        setJob(scope.launch { delay(400); fetch(center.latitude, center.longitude) })
    }
}

/** 关键词搜索地点，结果交给 setResults，并选中第一条（无结果时 pick(null)） */
internal fun doRunSearch(ctx: Context, keyword: String, job: () -> Job?, setJob: (Job?) -> Unit, scope: CoroutineScope,
                         setResults: (List<PoiItem>) -> Unit, setStatus: (String) -> Unit, pick: (PoiItem?) -> Unit) {
    // 搜索结果会移动中心，先取消排队的取地址
    job()?.cancel(); setJob(null)
    setStatus("搜索中…")
    // Trimmed keyword, with empty type and city strings passed to the query.
    val ps = PoiSearch(ctx, PoiSearch.Query(keyword.trim(), "", ""))
    ps.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
            // A null result or null POI list becomes an empty list, so the calls below always get
            // a list.
            val pois = result?.pois.orEmpty()
            setResults(pois)
            // Any rCode other than 1000 reads as a failure; with 1000 and three hits the status is
            // 找到 3 个地点.
            setStatus(if (rCode != 1000) "搜索失败，请检查网络" else if (pois.isEmpty()) "没有找到相关地点" else "找到 ${pois.size} 个地点")
            // With no hits this passes null, which clears the pick.
            pick(pois.firstOrNull())
        }
        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}
    })
    // The search is asynchronous, so the searching status stays until the listener above runs.
    ps.searchPOIAsyn()
}
