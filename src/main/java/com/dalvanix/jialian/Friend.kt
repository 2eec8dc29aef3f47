package com.dalvanix.jialian

/**
 * Equality and hashing use all fields, not just id; emoji (shown instead of the initial) is blank from the friend list.
 */
data class Friend(val id: String, val remark: String, val name: String, val rainId: String, val emoji: String = "")
