/*
 * Sends the delete request for a comment's id and returns the server's Int.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

suspend fun deleteCommentRequest(comment: ShortVideoComment): Int = ShortVideoApi.deleteComment(comment.id)

/**
 * Does the same as deleteCommentRequest, and ignores its scope.
 */
internal class DeleteCommentRequest(
    private val comment: ShortVideoComment

) : suspend (CoroutineScope) -> Int {
    override suspend fun invoke(scope: CoroutineScope): Int {
        return ShortVideoApi.deleteComment(comment.id)
    }
}
