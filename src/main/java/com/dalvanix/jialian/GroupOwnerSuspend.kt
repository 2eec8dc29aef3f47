/*
 * Binds one room id; invoke() suspends on Api.groupOwner and returns its String.
 */
package com.dalvanix.jialian

class GroupOwnerSuspend(private val roomId: String) {
    suspend operator fun invoke(): String = Api.groupOwner(roomId)
}
