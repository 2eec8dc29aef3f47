package com.dalvanix.jialian

/**
 * Returns the liked flag and like count, in that order, for root's id.
 */
suspend fun likeCommentRequest(root: ShortVideoComment): Pair<Boolean, Int> = ShortVideoApi.likeComment(root.id)
