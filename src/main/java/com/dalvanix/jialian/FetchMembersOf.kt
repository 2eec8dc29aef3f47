/*
 * Gets a room's member map from a RoomItem, passing its id to Api.members.
 */
package com.dalvanix.jialian

suspend fun fetchMembersOf(item: RoomItem): Map<String, String> = Api.members(item.id)
