package com.dalvanix.jialian

import org.json.JSONObject

/**
 * Sends only the moment's id and the comment text.
 */
suspend fun postMomentComment(cf: MomentItem, t: String): JSONObject =
    Api.social("/moment/comment", JSONObject().put("moment_id", cf.id).put("text", t))
