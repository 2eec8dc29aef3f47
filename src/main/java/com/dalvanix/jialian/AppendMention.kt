package com.dalvanix.jialian

internal class AppendMention(
    private val nick: String,
    private val input: androidx.compose.runtime.MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
            // Replace the last typed character with the full mention.
            val cur = input.value
            // On empty input, dropLast(1) returns empty, so the mention is just appended.
            input.value = cur.dropLast(1) + "@$nick "
        }
}

/** ChatItemContent 的 @ 标签点击：同 AppendMention。 */
internal typealias ChatSelectAction = AppendMention
