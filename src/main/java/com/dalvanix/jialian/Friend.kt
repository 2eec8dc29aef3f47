package com.dalvanix.jialian

/**
 * Equality and hashing use all four fields, not just id.
 */
data class Friend(val id: String, val remark: String, val name: String, val rainId: String)
