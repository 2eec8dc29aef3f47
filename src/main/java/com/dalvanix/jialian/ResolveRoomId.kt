/*
 * Builds the full ID "@target:host" and returns what Api.createDirect gives back.
 */
package com.dalvanix.jialian

class ResolveRoomId(private val target: String) {
    operator fun invoke(): String = Api.createDirect("@$target:${Api.host()}")
}
