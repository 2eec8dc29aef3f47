/*
 * Action that leaves mute toggling entirely to Call.toggleMute.
 */
package com.dalvanix.jialian

private val ToggleMute: () -> Unit = { Call.toggleMute() }
