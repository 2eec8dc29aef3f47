/*
 * Checks location permission, reads the current fix on the IO dispatcher, stores it in myLoc, then
 * posts its lat and lng to the social API. msg is cleared on success and holds the reason
 * otherwise.
 */
package com.dalvanix.jialian

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 定位并上报我的位置（附近的人按它算距离）；没权限或定位不到时只写提示 */
suspend fun pushLocation(ctx: Context, msg: MutableState<String>, myLoc: MutableState<Location?>) {
    if (!Loc.hasPermission(ctx)) { msg.value = "未开启位置权限，无法查看附近的人"; return }
    val l = withContext(Dispatchers.IO) { Loc.current(ctx) } ?: run { msg.value = "暂时无法定位，请稍后刷新"; return }
    // myLoc is set before the upload, so it keeps the fix even when the push fails.
    myLoc.value = l
    try {
        withContext(Dispatchers.IO) { Api.social("/location/push", JSONObject().put("lat", l.latitude).put("lng", l.longitude)) }
        msg.value = ""
    } catch (e: Exception) { msg.value = "上报位置失败：${e.message ?: ""}" }
}
