/*
 * Action that forwards straight to Call.switchCamera and does no state check of its own.
 */
package com.dalvanix.jialian

private val SwitchCamera: () -> Unit = { Call.switchCamera() }
