/*
 * Suspending pass-through that hands room id and event id to Api.sendReadReceipt.
 */
package com.dalvanix.jialian

suspend fun sendReadReceipt(roomId: String, ev: String) {
    Api.sendReadReceipt(roomId, ev)
}
