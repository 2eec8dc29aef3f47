/*
 * POSTs only the id to /profile/me and returns Api.call's JSONObject, the same request
 * profileNewLoadMe makes.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun profileNewSaveFieldsMe(myId: String): JSONObject = Api.call("POST", "/profile/me", JSONObject().put("id", myId).toString())
