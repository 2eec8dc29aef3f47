package com.dalvanix.jialian

/**
 * Sets power level 50; setUserPowerZero sets level 0.
 */
suspend fun setUserPowerFifty(roomId: String, mi: String): Boolean = Api.setUserPower(roomId, mi, 50)
