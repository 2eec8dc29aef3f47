package com.dalvanix.jialian

import org.json.JSONArray

/**
 * Every room id is fetched with the same fixed second argument, 10.
 */
private suspend fun loadMessages(rid: String): JSONArray = Api.messages(rid, 10)
