package com.dalvanix.jialian

/** One peer's shared position with the time it was taken. */
data class LivePeer(val id: String, val name: String, val lat: Double, val lng: Double, val ts: Long)
