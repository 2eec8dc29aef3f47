/*
 * Renders a full-width, green, 12sp text row for a lazy list. Each click launches a coroutine in
 * the given scope, which calls loadShortVideoNotifications with reset set to false. That call
 * receives the shared list and the next, error and loading states this row was built with.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShortVideoNotificationsMoreItem(
    private val scope: CoroutineScope,
    private val items: SnapshotStateList<ShortVideoNotification>,
    private val next: MutableState<Int>,
    private val error: MutableState<String>,
    private val loading: MutableState<Boolean>,
) {
    /** 列表底部的「查看更多」，点击后加载下一页。 */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            "查看更多",
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    scope.launch {
                        // Every click passes the same state holders, so loaded results land in the
                        // state this row was built with.
                        loadShortVideoNotifications(items, next, error, loading, reset = false)
                    }
                }
                .padding(16.dp),
            color = weChatGreen,
            fontSize = 12.sp,
        )
    }
}
