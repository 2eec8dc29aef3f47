/*
 * Resolves a friend's direct room id by passing the @uid:host user id to Api.createDirect.
 */
package com.dalvanix.jialian

internal class DirectCallRidLookup(private val uid: String) {
    suspend operator fun invoke(): String {
        return Api.createDirect("@$uid:" + Api.host())
    }
}
