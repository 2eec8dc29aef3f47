package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class BubbleMemberPickJoinClick(
    private val scope: CoroutineScope,
    private val memberPick: MutableState<List<Pair<String, String>>?>,
    private val context: Context,
    private val pair: Pair<String, String>
) : () -> Unit {
    override fun invoke() {
        // Hides the picker right away, before the coroutine suspends in the join call.
        memberPick.value = null
        scope.launch {
            joinMemberPick(context, pair)
        }
    }
}
