package com.dalvanix.jialian

/** Room IDs the current user has joined. */
private suspend fun fetchJoinedRooms(): List<String> = Api.joinedRooms()
