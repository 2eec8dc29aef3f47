/*
 * Immutable record of one short-video notification, linking an actor to a video and comment, with
 * its creation time and read flag.
 */
package com.dalvanix.jialian

data class ShortVideoNotification(
    val id: Long,
    val actorId: String,
    val actor: String,
    val avatar: String,
    val kind: String,
    val videoId: String,
    val videoCaption: String,
    val videoCover: String,
    val commentId: String,
    val commentText: String,
    val createdAt: Long,
    val read: Boolean
)
