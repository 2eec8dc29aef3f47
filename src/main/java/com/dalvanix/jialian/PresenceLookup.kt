package com.dalvanix.jialian

// Presence lookup for the given user ids
private suspend fun fetchPresence(ids: List<String>): Map<String, Long> = Api.presenceOf(ids)
