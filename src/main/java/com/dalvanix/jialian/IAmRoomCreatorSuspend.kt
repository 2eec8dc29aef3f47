/*
 * Binds one room id; invoke() suspends on Api.iAmRoomCreator and returns its Boolean.
 */
package com.dalvanix.jialian

class IAmRoomCreatorSuspend(private val roomId: String) {
    suspend operator fun invoke(): Boolean = Api.iAmRoomCreator(roomId)
}
