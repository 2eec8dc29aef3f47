/*
 * Posts the fields to /profile/update and returns the reply; put writes id into the caller's own
 * object and replaces any id already there.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MoreInfoScreenSaveUpdate(
    private val fields: JSONObject,
    private val myId: String,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        Api.call("POST", "/profile/update",
            fields.put("id", myId).toString())
}
