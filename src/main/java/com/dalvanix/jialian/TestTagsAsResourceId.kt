/*
 * Semantics block that turns on testTagsAsResourceId, so Compose test tags appear as view resource
 * IDs.
 */
package com.dalvanix.jialian

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.testTagsAsResourceId

private val TestTagsAsResourceId: SemanticsPropertyReceiver.() -> Unit = {
    testTagsAsResourceId = true
}
