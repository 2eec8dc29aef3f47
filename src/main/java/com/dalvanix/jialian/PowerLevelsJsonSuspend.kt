/*
 * Binds one room id; invoke() returns Api.powerLevels's JSONObject, which may be null.
 */
package com.dalvanix.jialian

import org.json.JSONObject

class PowerLevelsJsonSuspend(private val roomId: String) {
    suspend operator fun invoke(): JSONObject? = Api.powerLevels(roomId)
}
