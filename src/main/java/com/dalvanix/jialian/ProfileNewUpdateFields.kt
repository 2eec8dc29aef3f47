/*
 * Adds id to the fields object the caller passed in, changing that object, then POSTs it to
 * /profile/update and returns the reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun profileNewUpdateFields(fields: JSONObject, myId: String): JSONObject {
    fields.put("id", myId)
    return Api.call("POST", "/profile/update", fields.toString())
}
