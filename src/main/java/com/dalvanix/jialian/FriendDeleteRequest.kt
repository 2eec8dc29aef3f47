/*
 * Sends the delete request for one friend id to the social API.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun friendDeleteRequest(uid: String): JSONObject =
    Api.social("/friend/delete", JSONObject().put("id", uid))
