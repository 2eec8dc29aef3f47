/*
 * Pairs a user id with a timestamp that TypingState.clearIf matches on.
 */
package com.dalvanix.jialian

data class TypingInfo(val userId: String, val at: Long)
