/*
 * Sends a picked LocPoint to a room as an m.location message event, then shows a success or error
 * toast.
 */
package com.dalvanix.jialian

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// 发送位置消息：geo_uri + 名称、地址
internal suspend fun sendPickedLocation(ctx: Context, roomId: String, point: LocPoint) {
    try {
        withContext(Dispatchers.IO) {
            // If the point's name is blank, the body falls back to "我的位置". geo_uri is built by
            // Loc.geoUri from lat, then lng.
            Api.sendEvent(roomId, "m.room.message", JSONObject()
                .put("msgtype", "m.location")
                .put("body", point.name.ifBlank { "我的位置" })
                .put("geo_uri", Loc.geoUri(point.lat, point.lng))
                .put("name", point.name).put("address", point.address))
        }
        Log.w("rainloc", "picker send ok")
        RainToast.success(ctx, "位置已发送")
    } catch (e: Exception) {
        // Any Exception from the send ends up here. If the exception has no message, the toast
        // shows "网络错误".
        Log.w("rainloc", "picker send fail $e")
        RainToast.error(ctx, "位置发送失败：${e.message ?: "网络错误"}")
    }
}
