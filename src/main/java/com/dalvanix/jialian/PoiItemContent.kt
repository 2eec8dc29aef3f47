/*
 * Renders one row of a lazy list of place search results and reacts to a tap on it. The row reads
 * item i from the shared list and shows its title and, when present, its snippet. On click it
 * empties the results and query states, then hands the place's coordinates, title and snippet to
 * moveTo. The map, center, name, address and geocoding job states are held only to pass through to
 * moveTo, so taps on any row go through that same shared state.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.amap.api.maps.AMap
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

class PoiItemContent(
    private val items: List<*>,
    private val results: MutableState<List<PoiItem>>,
    private val query: MutableState<String>,
    private val scope: CoroutineScope,
    private val amap: MutableState<AMap?>,
    private val center: MutableState<LatLng?>,
    private val name: MutableState<String>,
    private val address: MutableState<String>,
    private val geocodeJob: MutableState<Job?>,
    private val ctx: Context,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        // The cast assumes every element of the untyped list is a PoiItem, and i must lie within
        // the list's bounds, or this throws.
        val poi = items[i] as PoiItem
        Column(
            Modifier.fillMaxWidth().clickable {
                val point = poi.latLonPoint
                // Picking a result clears the search list and query before moving the map
                results.value = emptyList()
                query.value = ""
                // Without a point the list and query are still cleared, but moveTo is not called.
                if (point != null) {
                    val targetCenter = LatLng(point.latitude, point.longitude)
                    // A null snippet reaches moveTo as an empty string.
                    moveTo(
                        scope,
                        amap,
                        center,
                        name,
                        address,
                        geocodeJob,
                        ctx,
                        targetCenter,
                        poi.title,
                        poi.snippet ?: ""
                    )
                }
            }.padding(horizontal = 12.dp, vertical = 10.dp)
        ) {
            // A null title falls back to a fixed placeholder label.
            Text(text = poi.title ?: "未命名地点", color = Palette.text, fontSize = 14.sp, maxLines = 1)
            // A null or blank snippet gets no second line.
            if (!poi.snippet.isNullOrBlank()) {
                Text(text = poi.snippet, color = textGray, fontSize = 11.sp, maxLines = 1)
            }
        }
    }
}
