package com.dalvanix.jialian

/** A named point with address, coordinates and accuracy. */
data class LocPoint(val name: String, val address: String, val lat: Double, val lng: Double, val accuracy: Float)
