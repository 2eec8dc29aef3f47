package com.dalvanix.jialian

/** Record rid as the direct room with @otherId in account data. */
internal suspend fun updateDirectRoom(otherId: String, rid: String) {
    // Builds a full user id: otherId "bob" on host "h" gives "@bob:h".
    Api.updateDirectAccountData("@$otherId:${Api.host()}", rid, true)
}
