package com.dalvanix.jialian

import org.json.JSONObject

/**
 * Unlike MarkNotifyRead, nothing is caught here, so any failure reaches the caller.
 */
fun fetchNotify() = Api.social("/moment/notify", JSONObject())
