package com.dalvanix.jialian

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager

/** 应用的提示音 */
object Sounds {
    /** 来电铃声：手机设定的铃声，按铃声用途播放、循环；取不到为 null */
    fun newRingPlayer(ctx: Context): MediaPlayer? {
        val uri = RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE) ?: return null
        return MediaPlayer.create(ctx, uri, null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(), 0)?.apply { isLooping = true }
    }
}
