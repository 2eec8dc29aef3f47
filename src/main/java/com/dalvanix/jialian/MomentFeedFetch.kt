/*
 * Requests the moment feed and returns its moments array, or null when absent.
 */
package com.dalvanix.jialian

import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchMomentFeed(): JSONArray? =
    Api.social("/moment/feed", JSONObject()).optJSONArray("moments")
