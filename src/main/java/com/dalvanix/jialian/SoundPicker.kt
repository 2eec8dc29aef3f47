/*
 * Shows a dialog for picking a new-message sound or a call ringtone, plays a preview of each
 * tapped sound and saves the choice to the "rain" preferences. The value of soundPick sets both
 * the preference key and the RingtoneManager type, and setting it to an empty string is how the
 * dialog closes. A click first calls stopSoundPreview on the current player and then starts a new
 * one, so previews from clicks never overlap.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 停止试听并释放播放器 */
internal fun stopSoundPreview(mp: MutableState<MediaPlayer?>, playing: MutableState<Boolean>) {
    // Errors from release are swallowed so the state reset below still runs.
    try { mp.value?.release() } catch (_: Exception) {}
    mp.value = null; playing.value = false
}

/** 提示音 / 铃声选择（soundPick = notify / ring）：点一项试听并保存到 prefs sound_notify / sound_ring */
@Composable
fun SoundPickerDialog(soundPick: MutableState<String>) {
    val ctx = LocalContext.current
    // Example: soundPick "ring" gives the key "sound_ring", the same key Sounds.newRingPlayer
    // reads.
    val key = "sound_" + soundPick.value
    val prefs = remember { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE) }
    val mp = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    // An empty stored value stands for the system default entry, because the first list entry
    // carries an empty URI.
    val chosen = remember { mutableStateOf(prefs.getString(key, "") ?: "") }
    DisposableEffect(Unit) { SoundPickerDisposable(mp, playing) }
    val sounds = remember {
        val rm = RingtoneManager(ctx).apply { setType(if (soundPick.value == "ring") RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION) }
        // Each cursor row becomes a title and URI pair until moveToNext returns false. The default
        // entry always comes first, and any failure while reading the cursor leaves only that
        // entry.
        listOf("系统默认" to "") + try { rm.cursor.use { c -> generateSequence { if (c.moveToNext()) c.getString(RingtoneManager.TITLE_COLUMN_INDEX) to rm.getRingtoneUri(c.position).toString() else null }.toList() } } catch (_: Exception) { emptyList() }
    }
    // Both dismissing and the done button only clear soundPick. Each click has already saved its
    // choice, so there is no cancel path.
    AlertDialog(onDismissRequest = { soundPick.value = "" }, title = { Text(if (soundPick.value == "ring") "来电铃声" else "新消息提示音") },
        text = { Column { sounds.forEach { (name, uri) ->
            Text((if (uri == chosen.value) "✓ " else "") + name, Modifier.clickable {
                // The choice is saved at once, and any running preview is stopped before the next
                // one starts.
                chosen.value = uri; prefs.edit().putString(key, uri).apply(); stopSoundPreview(mp, playing)
                // The default entry, which has an empty URI, is saved but not played. If
                // MediaPlayer.create returns null, mp stays null and playing stays false.
                if (uri.isNotEmpty()) mp.value = MediaPlayer.create(ctx, Uri.parse(uri))?.also { it.start(); playing.value = true }
            }.padding(vertical = 10.dp))
        } } },
        confirmButton = { TextButton(onClick = { soundPick.value = "" }) { Text("完成") } })
}
