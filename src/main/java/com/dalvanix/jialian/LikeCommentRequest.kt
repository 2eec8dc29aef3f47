package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the liked flag and like count, in that order, for the comment's id.
 */
suspend fun likeCommentRequest(comment: ShortVideoComment): Pair<Boolean, Int> = ShortVideoApi.likeComment(comment.id)

/**
 * Sends the like for this comment by id; LikeCommentAction passes the returned pair to
 * updateComment.
 */
internal class LikeCommentRequest(
    private val comment: ShortVideoComment

) : suspend (CoroutineScope) -> Pair<Boolean, Int> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Boolean, Int> {
        return ShortVideoApi.likeComment(comment.id)
    }
}
