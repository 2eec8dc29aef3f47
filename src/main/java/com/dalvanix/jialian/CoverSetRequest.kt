/*
 * Posts the url to /cover/set, sending it as both url and thumb.
 */
package com.dalvanix.jialian

import org.json.JSONObject

internal suspend fun setCover(url: String) =
    Api.social("/cover/set", JSONObject().put("url", url).put("thumb", url))
