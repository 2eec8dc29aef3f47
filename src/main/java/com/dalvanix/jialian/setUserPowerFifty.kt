/*
 * Calls Api.setUserPower with a fixed level of 50 for memberId in roomId and returns its Boolean
 * result.
 */
package com.dalvanix.jialian

suspend fun setUserPowerFifty(roomId: String, memberId: String): Boolean = Api.setUserPower(roomId, memberId, 50)
