/*
 * Posts an empty JSON body to the moment feed and returns its "moments" array, or null when that
 * key is missing.
 */
package com.dalvanix.jialian

import org.json.JSONArray
import org.json.JSONObject

private suspend fun fetchMomentsArray(): JSONArray? = Api.social("/moment/feed", JSONObject()).optJSONArray("moments")
