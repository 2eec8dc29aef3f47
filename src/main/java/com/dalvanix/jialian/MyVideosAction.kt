/*
 * Wraps the my-videos callback so that each call forwards to it.
 */
package com.dalvanix.jialian

internal class MyVideosAction(
    private val onMyVideos: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMyVideos()
    }
}
