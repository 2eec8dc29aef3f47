/*
 * Removes the root comment's id from the expanded list when the captured flag is true and adds it
 * otherwise, flipping its expanded state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class ToggleRootExpanded(
    private val expanded: Boolean,
    private val expandedRoots: SnapshotStateList<String>,
    private val root: ShortVideoComment

) : () -> Unit {
    override fun invoke() {
        if (expanded) {
            expandedRoots.remove(root.id)
        } else {
            expandedRoots.add(root.id)
        }
    }
}
