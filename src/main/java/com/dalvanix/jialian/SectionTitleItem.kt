/*
 * Renders the chat-history section heading inside a lazy list.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 聊天记录分组标题 item：非空时在标题后附上命中条数。 */
@Composable private fun LazyItemScope.SectionTitleItem(
    hits: MutableState<List<SearchHit>>,
) {
    // Reading hits.value recomposes the title on change: 3 hits yields 聊天记录（3）, and no hits yields
    // 聊天记录.
    SectionTitle("聊天记录" + (if (hits.value.isEmpty()) "" else "（${hits.value.size}）"))
}
