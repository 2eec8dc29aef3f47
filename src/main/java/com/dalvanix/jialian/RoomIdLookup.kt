/*
 * Resolves direct-chat room ids in two ways that differ in the id they pass and in how they handle
 * errors.
 */
package com.dalvanix.jialian

/**
 * Expands the uid through Api.fullId and lets any exception reach the caller.
 */
internal suspend fun roomIdLookup(uid: String) = Api.createDirect(Api.fullId(uid))

/**
 * Passes friend.id unchanged and returns an empty string instead of throwing.
 */
internal suspend fun createRoomIdFor(friend: Friend): String =
    try { Api.createDirect(friend.id) } catch (_: Exception) { "" }
