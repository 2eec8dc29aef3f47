/*
 * Fetches messages for room rid through Api.messages, always passing 10.
 */
package com.dalvanix.jialian

import org.json.JSONArray

internal suspend fun loadMessages(rid: String): JSONArray = Api.messages(rid, 10)
