/*
 * Binds one room id; invoke() suspends on Api.repairPowerLevels and returns its Boolean.
 */
package com.dalvanix.jialian

class RepairPowerLevelsSuspend(private val roomId: String) {
    suspend operator fun invoke(): Boolean = Api.repairPowerLevels(roomId)
}
