package com.dalvanix.jialian

/**
 * Returns an empty string on any failure, so callers must check for blank.
 */
internal suspend fun createRoomIdFor(f: Friend): String =
    try { Api.createDirect(f.id) } catch (_: Exception) { "" }
