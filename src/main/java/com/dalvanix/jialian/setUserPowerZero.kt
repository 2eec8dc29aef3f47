package com.dalvanix.jialian

/**
 * Sets power level 0; cancelAdminAndReload uses this to remove admin.
 */
suspend fun setUserPowerZero(roomId: String, mi: String): Boolean = Api.setUserPower(roomId, mi, 0)
