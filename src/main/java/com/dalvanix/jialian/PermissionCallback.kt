package com.dalvanix.jialian

class PermissionCallback(private val answers: androidx.compose.runtime.MutableIntState) : (Boolean) -> Unit {
    /**
     * Counts the answers whatever the outcome, so the permission list reads each granted state again.
     */
    override fun invoke(granted: Boolean) { answers.intValue++ }
}
