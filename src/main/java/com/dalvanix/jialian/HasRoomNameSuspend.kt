/*
 * Binds one room id; invoke() suspends on Api.hasRoomName and returns its Boolean.
 */
package com.dalvanix.jialian

class HasRoomNameSuspend(private val roomId: String) {
    suspend operator fun invoke(): Boolean = Api.hasRoomName(roomId)
}
