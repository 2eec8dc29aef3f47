/*
 * Calls the same Api.myPower as MyPowerSuspend for its bound room id.
 */
package com.dalvanix.jialian

class PowerLevelSuspend(private val roomId: String) {
    suspend operator fun invoke(): Int = Api.myPower(roomId)
}
