/*
 * Returns event_id of the last message fetched with limit 1, or "" if none.
 */
package com.dalvanix.jialian

suspend fun latestEventId(roomId: String): String {
    val arr = Api.messages(roomId, 1)
    return if (arr.length() > 0)
        arr.getJSONObject(arr.length() - 1).optString("event_id") else ""
}
