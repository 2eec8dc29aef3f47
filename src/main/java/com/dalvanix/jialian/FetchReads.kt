/*
 * Wraps the room id as room_id JSON and returns Api.social's "/reads" reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun fetchReads(roomId: String): JSONObject =
    Api.social("/reads", JSONObject().put("room_id", roomId))
