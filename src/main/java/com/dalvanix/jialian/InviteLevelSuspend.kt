/*
 * Binds one room id; invoke() suspends on Api.inviteLevel and returns its Int.
 */
package com.dalvanix.jialian

class InviteLevelSuspend(private val roomId: String) {
    suspend operator fun invoke(): Int = Api.inviteLevel(roomId)
}
