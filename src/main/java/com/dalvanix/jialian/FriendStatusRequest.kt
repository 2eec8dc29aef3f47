/*
 * Asks Api.social, rather than api, for the friend status of one uid.
 */
package com.dalvanix.jialian

import org.json.JSONObject

private suspend fun friendStatusRequest(uid: String) = Api.social("/friend/status", JSONObject().put("id", uid))
