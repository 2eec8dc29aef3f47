package com.dalvanix.jialian

/**
 * Returns the comment count reported after the deletion.
 */
suspend fun deleteCommentRequest(root: ShortVideoComment): Int = ShortVideoApi.deleteComment(root.id)
