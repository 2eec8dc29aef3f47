/*
 * Fetches the room's power levels and gives each current member an explicit level or
 * users_default.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/** 同步拉权限级别 */
internal fun loadPowerLevels(
    roomId: String,
    members: MutableState<Map<String, String>>,
    myExplicitPl: MutableIntState
): HashMap<String, Int> {
    val pl = HashMap<String, Int>()
    try {
        val p = Api.powerLevels(roomId)
        val users = p.optJSONObject("users")
        val dflt = p.optInt("users_default", 0)
        // With users_default 0, a member missing from users gets 0, and so does everyone when
        // users is absent.
        members.value.keys.forEach { uid -> pl[uid] = users?.optInt(uid, dflt) ?: dflt }
        myExplicitPl.intValue = users?.optInt(Api.userId ?: "", 0) ?: 0
    } catch (e: Exception) {
        // 失败时返回已收集到的部分
    }
    // After a failure, only the entries added before the exception are returned, possibly none.
    return pl
}
