/*
 * Builds an m.location room message from a fix and sends it through Api.
 */
package com.dalvanix.jialian

import android.location.Location
import org.json.JSONObject

/** Sends the given location as a message. */
fun sendLocationMessage(roomId: String, location: Location) {
    // Only latitude and longitude go into the geo URI; accuracy, altitude and time are dropped.
    Api.sendEvent(
        roomId, "m.room.message",
        JSONObject()
            .put("msgtype", "m.location")
            .put("body", "我的位置")
            .put("geo_uri", Loc.geoUri(location.latitude, location.longitude))
    )
}
