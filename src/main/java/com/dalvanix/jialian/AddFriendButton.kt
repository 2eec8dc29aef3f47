/*
 * Renders a TextButton labelled 添加 whose click handler is an AddFriendClick sharing the caller's
 * scope, context and add-friend states.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class AddFriendButton(
    private val scope: CoroutineScope,
    private val addId: MutableState<String>,
    private val ctx: Context,
    private val addMsg: MutableState<String>,
    private val showAdd: MutableState<Boolean>
) {
    @Composable operator fun invoke() {
        // A fresh AddFriendClick is built on every recomposition, unlike CloseAddButton, which
        // remembers its handler.
        TextButton(AddFriendClick(scope, addId, ctx, addMsg, showAdd)) { Text("添加") }
    }
}
