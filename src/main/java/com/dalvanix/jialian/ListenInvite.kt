package com.dalvanix.jialian

/** Invite to a listening room: room id, title, link and whether this device hosts it. */
data class ListenInvite(
    val roomId: String,
    val title: String,
    val url: String,
    val isHost: Boolean = false,
)
