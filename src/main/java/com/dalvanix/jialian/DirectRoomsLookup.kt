package com.dalvanix.jialian

/** Fetch direct conversation room IDs from account data. */
internal suspend fun fetchDirectRooms(): Set<String> = Api.directAccountRooms()
