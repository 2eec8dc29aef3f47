/*
 * Calls Api.setUserPower with level 0 for memberId in roomId and returns its Boolean result.
 */
package com.dalvanix.jialian

suspend fun setUserPowerZero(roomId: String, memberId: String): Boolean = Api.setUserPower(roomId, memberId, 0)
