package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

/**
 * Returns the comment count reported after the deletion.
 */
suspend fun deleteCommentRequest(root: ShortVideoComment): Int = ShortVideoApi.deleteComment(root.id)

internal class DeleteCommentRequest(
    private val comment: ShortVideoComment

) : suspend (CoroutineScope) -> Int {
    /**
     * The returned total becomes the new comment count in DeleteCommentAction.
     */
    override suspend fun invoke(scope: CoroutineScope): Int {
        return ShortVideoApi.deleteComment(comment.id)
    }
}
