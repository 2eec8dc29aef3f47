/*
 * Posts the stored id to /profile/me and returns the reply JSON, as a suspend block that takes a
 * coroutine scope.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class MoreInfoScreenSaveReload(
    private val myId: String,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject =
        Api.call("POST", "/profile/me",
            JSONObject().put("id", myId).toString())
}
