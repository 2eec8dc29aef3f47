/*
 * Loads a page of a video's comments by passing all the states to loadComments with false as the
 * last argument.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

suspend fun loadCommentsPage(
    comments: SnapshotStateList<ShortVideoComment>,
    nextState: MutableState<Int?>,
    video: ShortVideoItem,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
    loadingMoreState: MutableState<Boolean>
) = loadComments(comments, nextState, video, errorState, loadingState, loadingMoreState, false)
