/*
 * Click handler that passes a notification's video id to the open callback.
 */
package com.dalvanix.jialian

internal class ShortVideoNotificationOpenClick(
    private val notification: ShortVideoNotification,
    private val onOpenVideo: (String) -> Unit,
) : () -> Unit {
    /** 仅当通知关联了视频时才打开。 */
    override fun invoke() {
        if (notification.videoId.isNotBlank()) onOpenVideo(notification.videoId)
    }
}
