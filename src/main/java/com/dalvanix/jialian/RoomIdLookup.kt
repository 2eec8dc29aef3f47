package com.dalvanix.jialian

/**
 * The uid is passed through Api.fullId first; the result serves as a room id.
 */
internal suspend fun roomIdLookup(uid: String) = Api.createDirect(Api.fullId(uid))
