/*
 * Models one feed post with its author, text, media, timestamp, string-pair comments, likes, and
 * an optional thumbnail and duration.
 */
package com.dalvanix.jialian

data class MomentItem(
    val id: Int,
    val author: String,
    val text: String,
    val media: String,
    val created: Long,
    val comments: List<Pair<String, String>>,
    val thumb: String = "",
    val dur: Long = 0L,
    val likes: List<String> = emptyList()
)
