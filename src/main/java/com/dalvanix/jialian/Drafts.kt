/*
 * Stores one text draft per room in the private "rain" preferences file; load, save and clear
 * catch any exception, so a failed load yields an empty string.
 */
package com.dalvanix.jialian

import android.content.Context

private fun draftKey(roomId: String) = "draft_$roomId"

fun loadDraft(ctx: Context, roomId: String): String =
    try { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getString(draftKey(roomId), "") ?: "" } catch (_: Exception) { "" }

fun saveDraft(ctx: Context, roomId: String, text: String) {
    try {
        val sp = ctx.getSharedPreferences("rain", Context.MODE_PRIVATE)
        // Blank text removes the key rather than storing it, so loadDraft returns its empty
        // default.
        if (text.isBlank()) sp.edit().remove(draftKey(roomId)).apply()
        else sp.edit().putString(draftKey(roomId), text).apply()
    } catch (_: Exception) {}
}

fun clearDraft(ctx: Context, roomId: String) {
    try { ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).edit().remove(draftKey(roomId)).apply() } catch (_: Exception) {}
}
