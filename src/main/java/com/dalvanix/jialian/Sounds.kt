/*
 * Builds the looping player for incoming calls from the saved sound_ring choice, or from the
 * phone's default ringtone.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

/** 应用的提示音 */
object Sounds {
    /** 来电铃声：设置里选的（prefs sound_ring），没选用手机设定的铃声，按铃声用途播放、循环；取不到为 null */
    fun newRingPlayer(ctx: Context): MediaPlayer? {
        val chosen = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getString("sound_ring", "").orEmpty()
        // An empty preference falls back to the system ringtone. If that is also null, no player
        // is made.
        val uri = if (chosen.isNotEmpty()) Uri.parse(chosen) else RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE) ?: return null
        // This passes no surface holder and session id 0. If creation fails the result is null and
        // looping is never set.
        return MediaPlayer.create(ctx, uri, null, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build(), 0)?.apply { isLooping = true }
    }
}
