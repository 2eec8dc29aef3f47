/*
 * Starts a microphone recording to the given file as AAC in an MPEG-4 container and returns the
 * running recorder.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/** 开始录音（AAC，m4a）到 out；停止与释放归调用方 */
fun startRecording(ctx: Context, out: File): MediaRecorder? = MediaRecorder(ctx).apply {
    // Source, format, encoder and file are set in this order before prepare. Exceptions from
    // prepare or start reach the caller.
    setAudioSource(MediaRecorder.AudioSource.MIC)
    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
    setOutputFile(out.absolutePath)
    prepare(); start()
}
