/*
 * Plays the incoming ringtone and vibration, or the outgoing ringback tone, with all state kept in
 * this one object and guarded by lock. Each start function first stops the other mode, so ringtone
 * and ringback never run together. It returns early if its own mode is already active. The stop
 * functions take the lock and call the Locked helpers, which release players and generators and
 * null the fields so a later start can run again.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

/**
 * Ringtone (incoming) + ringback (outgoing) + vibration, tied to call state.
 * Best-effort: failures must never break call logic. Falls back to the system default
 * ringtone if the app's ring player is unavailable.
 */
object CallAudio {
    /**
     * Non-null means the incoming ringtone is playing. startIncoming uses this as its guard.
     */
    private var ringPlayer: MediaPlayer? = null
    private var ringbackThread: Thread? = null
    /**
     * Volatile because the ringback thread reads this flag without holding lock.
     */
    @Volatile
    private var ringbackOn = false
    private var ringbackGen: ToneGenerator? = null
    private var vibrator: Vibrator? = null
    private val lock = Any()

    /** Start looping incoming-call ringtone + repeating vibration. */
    fun startIncoming(ctx: Context) {
        synchronized(lock) {
            // When the ringer mode is not normal, or no player could be made, this stays null. A
            // repeated call then runs again and restarts the vibration.
            if (ringPlayer != null) return
            stopRingbackLocked()
            val prefs = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
            // Only ring in normal ringer mode.
            val audioMgr = ctx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // If the ringer query throws, the mode counts as normal. Silent and vibrate modes skip
            // the sound but still reach the vibration step.
            val normal = try { audioMgr?.ringerMode == AudioManager.RINGER_MODE_NORMAL } catch (e: Exception) { true }
            if (normal) {
                var mp: MediaPlayer? = null
                // The app's player from Sounds is tried first. The system default ringtone URI is
                // used only when that gives null or throws.
                try { mp = Sounds.newRingPlayer(ctx) } catch (e: Exception) { mp = null }
                if (mp == null) {
                    try {
                        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                        if (uri != null) {
                            val m2 = MediaPlayer()
                            m2.setDataSource(ctx, uri)
                            m2.isLooping = true
                            // prepare blocks until the player is ready, so start below can be
                            // called straight away.
                            m2.prepare()
                            mp = m2
                        }
                    } catch (e: Exception) { mp = null }
                }
                if (mp != null) {
                    ringPlayer = mp
                    // If start fails, the player is released and ringPlayer is cleared, leaving no
                    // stale player behind.
                    try { mp.start() } catch (e: Exception) {
                        try { mp.release() } catch (re: Exception) {}
                        ringPlayer = null
                    }
                }
            }
            // The call_vibrate preference in the "rain" preferences defaults to true.
            if (prefs.getBoolean("call_vibrate", true)) {
                try {
                    vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                    // The pattern is 0 ms delay, 800 ms on, 600 ms off. Repeat index 0 loops the
                    // whole 1.4 s cycle until cancel.
                    val pattern = longArrayOf(0, 800, 600)
                    vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
                } catch (e: Exception) {}
            }
        }
    }

    /** Start looping outgoing-call ringback via ToneGenerator. */
    fun startRingback(ctx: Context) {
        synchronized(lock) {
            if (ringbackThread != null) return
            stopIncomingLocked()
            // Repeat the ringtone tone on a background thread until stopped.
            var gen: ToneGenerator? = null
            // The tone plays at volume 78 on STREAM_MUSIC. If the constructor fails, the function
            // returns before setting ringbackThread, so a later call can try again.
            try { gen = ToneGenerator(AudioManager.STREAM_MUSIC, 78) } catch (e: Exception) { gen = null }
            if (gen == null) return
            ringbackGen = gen
            ringbackOn = true
            val g = gen
            val t = Thread {
                while (ringbackOn) {
                    try {
                        // Each pass plays 1100 ms of tone and then sleeps 3900 ms before the next
                        // tone. A failure from startTone ends the loop.
                        g.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1100)
                    } catch (e: Exception) { break }
                    try { Thread.sleep(3900) } catch (e: InterruptedException) { break }
                }
            }
            // A daemon thread does not keep the process alive on its own account.
            t.isDaemon = true
            t.start()
            ringbackThread = t
            Log.w("raincall", "ringback started")
        }
    }

    fun stopIncoming() { synchronized(lock) { stopIncomingLocked() } }
    fun stopRingback() { synchronized(lock) { stopRingbackLocked() } }
    fun stopAll() { synchronized(lock) { stopIncomingLocked(); stopRingbackLocked() } }

    private fun stopIncomingLocked() {
        try { ringPlayer?.stop() } catch (e: Exception) {}
        try { ringPlayer?.release() } catch (e: Exception) {}
        ringPlayer = null
        try { vibrator?.cancel() } catch (e: Exception) {}
        vibrator = null
    }

    private fun stopRingbackLocked() {
        // The loop ends either at its next flag check or, through the interrupt, during its sleep.
        // The generator is stopped and released afterwards.
        ringbackOn = false
        try { ringbackThread?.interrupt() } catch (e: Exception) {}
        ringbackThread = null
        try { ringbackGen?.stopTone() } catch (e: Exception) {}
        try { ringbackGen?.release() } catch (e: Exception) {}
        ringbackGen = null
    }
}
