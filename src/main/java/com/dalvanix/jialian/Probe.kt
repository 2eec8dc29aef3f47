/*
 * Suspends while Api.probeAndPickBase runs, and returns nothing.
 */
package com.dalvanix.jialian

internal suspend fun probe() { Api.probeAndPickBase() }
