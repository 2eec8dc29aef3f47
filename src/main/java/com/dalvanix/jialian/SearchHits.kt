package com.dalvanix.jialian

/**
 * Any exception gives an empty list instead of reaching the caller.
 */
internal suspend fun searchHits(q: String): List<SearchHit> = try {
    Store.searchMessages(q, "", 100)
} catch (_: Exception) { emptyList<SearchHit>() }
