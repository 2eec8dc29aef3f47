/*
 * Immutable value for one comment on a short video; reply fields, like count and liked flag have
 * defaults, so constructors may omit them.
 */
package com.dalvanix.jialian

data class ShortVideoComment(
    val id: String,
    val authorId: String,
    val author: String,
    val avatar: String,
    val content: String,
    val createdAt: Long,
    val mine: Boolean,
    val parentId: String = "",
    val replyToId: String = "",
    val replyTo: String = "",
    val likeCount: Int = 0,
    val liked: Boolean = false
)
