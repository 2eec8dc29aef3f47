package com.dalvanix.jialian

// 两个接口都会调用，都成功才算转让成功
internal suspend fun transferOwnerOk(roomId: String, tf: String): Boolean {
    // Both calls always run, so one may succeed while the other fails.
    val okMsc = Api.setGroupOwner(roomId, tf)
    val okOwner = Api.transferOwner(roomId, tf)
    return okMsc && okOwner
}
