package com.dalvanix.jialian

/**
 * One shared empty handler that does nothing when it is invoked.
 */
private val NoOpAction: () -> Unit = {}
