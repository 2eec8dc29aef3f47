/*
 * Replaces the matching comment in a Compose state list with a copy that carries the server's like
 * state and count, so readers of the list recompose. An unknown id changes nothing.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.snapshots.SnapshotStateList

/** 用服务器返回的点赞状态与数量替换列表里这条评论 */
fun updateComment(comments: SnapshotStateList<ShortVideoComment>, id: String, liked: Boolean, likeCount: Int) {
    val i = comments.indexOfFirst { it.id == id }
    if (i >= 0) comments[i] = comments[i].copy(liked = liked, likeCount = likeCount)
}
