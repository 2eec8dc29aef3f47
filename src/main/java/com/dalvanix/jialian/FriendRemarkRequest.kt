/*
 * Posts a remark for a friend; the id goes under "friend" here, not "id".
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun friendRemarkRequest(uid: String, remark: String): JSONObject =
    Api.social("/friend/remark", JSONObject().put("friend", uid).put("remark", remark))
