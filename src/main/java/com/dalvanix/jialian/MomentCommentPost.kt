/*
 * Sends the comment text with the moment's id to the social comment endpoint.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun postMomentComment(moment: MomentItem, text: String): JSONObject =
    Api.social("/moment/comment", JSONObject().put("moment_id", moment.id).put("text", text))
