/*
 * Describes one message action: its icon kind, label, danger flag and callback.
 */
package com.dalvanix.jialian

data class MsgAction(
    val iconKind: Int,
    val label: String,
    val danger: Boolean = false,
    val run: () -> Unit
)
