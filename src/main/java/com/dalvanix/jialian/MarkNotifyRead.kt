/*
 * Posts an empty JSON object to the notify-read path and renders no UI.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.json.JSONObject

@Composable
fun MarkNotifyRead() {
    // The Unit key runs this once each time the composable enters composition.
    LaunchedEffect(Unit) {
        // A failed read-mark is ignored
        try {
            Api.social("/moment/notify/read", JSONObject())
        } catch (e: Exception) {
            Unit
        }
    }
}
