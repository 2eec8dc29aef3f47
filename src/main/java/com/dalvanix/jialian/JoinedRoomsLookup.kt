package com.dalvanix.jialian

/** Room IDs the current user has joined. */
internal suspend fun fetchJoinedRooms(): List<String> = Api.joinedRooms()
