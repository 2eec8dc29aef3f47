/*
 * Handles broadcasts whose "cmd" extra selects toggle, next or previous on MusicPlayer. Unknown or
 * missing commands do nothing.
 */
package com.dalvanix.jialian

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class MusicControlReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.getStringExtra("cmd")) {
            "TOGGLE" -> if (MusicPlayer.playing) MusicPlayer.pause() else MusicPlayer.resume()
            "NEXT" -> MusicPlayer.next()
            "PREV" -> MusicPlayer.prev()
        }
    }
}
