package com.dalvanix.jialian

/**
 * Searches stored messages, capped at 100 results, and turns any Exception into an empty list.
 */
internal suspend fun searchHits(query: String): List<SearchHit> = try {
    Store.searchMessages(query, "", 100)
} catch (_: Exception) { emptyList<SearchHit>() }
