package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** “··”：打开或收起这条动态的赞/评论菜单 */
fun menuToggle(item: MomentItem, menuFor: MutableState<Int>): () -> Unit =
    { menuFor.value = if (menuFor.value == item.id) -1 else item.id }

/** 赞 / 取消赞（服务器切换），成功后 tick 刷新列表 */
fun menuLike(scope: CoroutineScope, menuFor: MutableState<Int>, item: MomentItem, tick: MutableIntState): () -> Unit = {
    menuFor.value = -1
    scope.launch {
        try {
            withContext(Dispatchers.IO) { Api.social("/moment/like", JSONObject().put("moment_id", item.id)) }
            tick.intValue++
        } catch (_: Exception) {}
    }
}

/** 评论：收起菜单，以空输入框打开这条动态的评论栏 */
fun commentOpen(item: MomentItem, menuFor: MutableState<Int>, commentFor: MutableState<MomentItem?>, commentText: MutableState<String>): () -> Unit = {
    menuFor.value = -1
    commentText.value = ""
    commentFor.value = item
}
