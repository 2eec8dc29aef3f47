/*
 * Calls Api.social on /location/off with an empty JSONObject and returns its result.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun turnLocationOff() : JSONObject {
    return Api.social("/location/off", JSONObject())
}
