/*
 * Binds one room id; invoke() suspends on Api.myPower and returns its Int.
 */
package com.dalvanix.jialian

class MyPowerSuspend(private val roomId: String) {
    suspend operator fun invoke(): Int = Api.myPower(roomId)
}
