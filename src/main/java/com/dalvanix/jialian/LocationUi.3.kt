package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
private fun reverseGeocode(
    ctx: Context,
    addressState: MutableState<String>,
    nameState: MutableState<String>,
    at: LatLng,
) {
    try {
        val gs = GeocodeSearch(ctx)
        gs.setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
            override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                // 1000 is the success code of the AMap search services; any other code leaves the
                // fields unchanged.
                if (rCode == 1000 && result != null) {
                    val regeo = result.regeocodeAddress
                    if (regeo != null) {
                        addressState.value = regeo.formatAddress.orEmpty()
                        val nearby = regeo.pois?.firstOrNull()?.title
                        if (!nearby.isNullOrBlank()) nameState.value = nearby
                        // Runs only when neither the caller nor the nearest POI supplied a name.
                        // The address, or else "我的位置", keeps the name from staying blank.
                        if (nameState.value.isBlank()) {
                            nameState.value = addressState.value.ifBlank { "我的位置" }
                        }
                    }
                }
            }

            override fun onGeocodeSearched(p0: GeocodeResult?, p1: Int) {}
        })
        // 200f is the search radius in metres around the point.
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
private fun moveTo(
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
    // A camera failure is swallowed so the centre and labels below are still updated.
    try {
        mapState.value?.animateCamera(
            CameraUpdateFactory.newLatLngZoom(target, 17f),
        )
    } catch (_: Exception) {
    }
    centerState.value = target
    if (displayName.isNotBlank()) nameState.value = displayName
    if (displayAddr.isNotBlank()) addressState.value = displayAddr
    // 名称和地址都未给出时，取消上一次逆地理并延迟后重新逆地理
    if (displayName.isBlank() && displayAddr.isBlank()) {
        jobState.value?.cancel()
        jobState.value = scope.launch {
            // Debounce: the old lookup is cancelled, so a rapid series of moves reverse-geocodes
            // only the last point. Cancelling only stops the delay; a lookup already sent still
            // writes its result.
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
    // Without permission only the denied flag is set and no location is requested.
    if (!Loc.hasPermission(ctx)) {
        writeDenied(deniedState, true)
        return
    }
    scope.launch {
        // If the IO lookup returns null, the last known position is used. If both are null,
        // nothing changes.
        val loc =
            withContext(Dispatchers.IO) { locateOnIo(ctx) }
                ?: Loc.lastKnown(ctx)
        if (loc != null) {
            writeAccuracy(accuracyState, loc.accuracy)
            // No name or address is passed, so moveTo starts a debounced reverse geocode for this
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
    val queryText = readSearchText(searchTextState).trim()
    // A blank query returns before the searching flag is set, so no spinner is left on.
    if (queryText.isBlank()) return
    writeSearching(searchingState, true)
    // Clears the previous message so a stale error is not shown next to new results.
    searchErrState.value = ""
    try {
        val query = PoiSearch.Query(queryText, "", "")
        query.pageSize = 20
        query.pageNum = 1
        val ps = PoiSearch(ctx, query)
        val center = readCenter(centerState)
        // Without a centre the search is unbounded. Otherwise it is limited to 50 km and sorted by
        // distance.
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
            override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                writeSearching(searchingState, false)
                if (rCode == 1000 && result != null) {
                    // Null pois become an empty list, which then shows the not-found message.
                    resultsState.value = result.pois ?: emptyList()
                    if (readResults(resultsState).isEmpty()) searchErrState.value = "没有找到相关地点"
                } else {
                    searchErrState.value = "搜索失败，请检查网络或定位"
                }
            }

            override fun onPoiItemSearched(p0: PoiItem?, p1: Int) {}
        })
        ps.searchPOIAsyn()
    } catch (e: Exception) {
        // The listener never runs when setup throws, so the flag is reset here.
        writeSearching(searchingState, false)
        searchErrState.value = "搜索失败：${e.message ?: "地图服务不可用"}"
    }
}
