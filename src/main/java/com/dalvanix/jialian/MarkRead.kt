/*
 * Sends room_id and ts to Api.social at "/read" and returns its JSON reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun markRead(roomId: String, lastTs: Long): JSONObject =
    Api.social("/read", JSONObject().put("room_id", roomId).put("ts", lastTs))
