/*
 * Transfers room ownership to newOwner; Api.transferOwner runs even when Api.setGroupOwner returns
 * false.
 */
package com.dalvanix.jialian

// 两个接口都会调用，都成功才算转让成功
internal suspend fun transferOwnerOk(roomId: String, newOwner: String): Boolean {
    val okMsc = Api.setGroupOwner(roomId, newOwner)
    val okOwner = Api.transferOwner(roomId, newOwner)
    return okMsc && okOwner
}
