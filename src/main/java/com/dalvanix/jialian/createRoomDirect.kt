/*
 * Passes target to Api.createDirect and returns the string used as the room id.
 */
package com.dalvanix.jialian

suspend fun createRoomDirect(target: String): String = Api.createDirect(target)
