/*
 * Click handler that just calls the supplied close callback.
 */
package com.dalvanix.jialian

internal class VideoPlayerCloseClick(private val onClose: () -> Unit) : () -> Unit {
    override fun invoke() { onClose() }
}
