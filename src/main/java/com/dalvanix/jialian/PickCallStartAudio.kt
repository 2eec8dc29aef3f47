/*
 * Click handler that clears the pickCall flag first, then passes the context, room id, otherName
 * and false to Call.start.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.runtime.MutableState

class PickCallStartAudio(private val ctx: Context, private val roomId: String, private val otherName: String, private val pickCall: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        pickCall.value = false
        Call.start(ctx, roomId, otherName, false)
    }
}
