/*
 * Gets a room's member map by room id, handing the id straight to Api.members.
 */
package com.dalvanix.jialian

suspend fun fetchMembersById(roomId: String): Map<String, String> = Api.members(roomId)
