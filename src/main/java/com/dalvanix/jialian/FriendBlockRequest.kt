/*
 * Builds the block request from the friend id and the desired blocked state.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun friendBlockRequest(uid: String, blocked: Boolean): JSONObject =
    Api.social("/friend/block", JSONObject().put("id", uid).put("blocked", blocked))
