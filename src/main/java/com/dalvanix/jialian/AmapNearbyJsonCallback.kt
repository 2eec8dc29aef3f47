/*
 * Provides one shared function value that takes a JSONObject and ignores it.
 */
package com.dalvanix.jialian

import org.json.JSONObject

private object AmapNearbyJsonCallback : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {}
}
