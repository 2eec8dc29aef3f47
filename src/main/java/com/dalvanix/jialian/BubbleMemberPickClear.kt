/*
 * Clears the member pick list by setting memberPick to null when invoked.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

internal class BubbleMemberPickClear(
    private val memberPick: MutableState<List<Pair<String, String>>?>
) : () -> Unit {
    override fun invoke() {
        memberPick.value = null
    }
}
