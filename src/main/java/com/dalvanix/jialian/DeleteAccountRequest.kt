/*
 * Posts the account id and the password to the delete endpoint and returns the server's JSON
 * reply.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun deleteAccountRequest(myId: String, pwd: MutableState<String>): JSONObject {
    return Api.call(
        "POST",
        "/profile/account/delete",
        JSONObject().put("id", myId).put("password", pwd.value).toString()
    )
}
