/*
 * Builds a VideoView for the given file that plays it once, without looping, as soon as the player
 * reports it is prepared.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.VideoView
import java.io.File

internal class VideoPlayerViewFactory(private val file: File) : (Context) -> VideoView {
    override fun invoke(c: Context): VideoView {
        val vv = VideoView(c)
        vv.setVideoPath(file.absolutePath)
        vv.setOnPreparedListener { mp ->
            mp.isLooping = false
            vv.start()
        }
        return vv
    }
}
