/*
 * Fetches the profile for myId by POSTing a JSON body holding only that id to /profile/me.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun profileNewLoadMe(myId: String): JSONObject = Api.call("POST", "/profile/me", JSONObject().put("id", myId).toString())
