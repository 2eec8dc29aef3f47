/*
 * Immutable value for one short video; data-class equality compares every field, so a changed
 * count or liked state gives unequal instances.
 */
package com.dalvanix.jialian

data class ShortVideoItem(
    val id: String,
    val authorId: String,
    val author: String,
    val avatar: String,
    val caption: String,
    val url: String,
    val cover: String,
    val durationMs: Long,
    val likeCount: Int,
    val commentCount: Int,
    val liked: Boolean
)
