/*
 * Fills a lazy list with one clickable row per entry of the shared transferPick map, each showing
 * the entry's value as text. Clicking a row transfers room ownership to that entry's key on the IO
 * dispatcher. If the transfer fails, an error toast is shown and nothing else happens. Otherwise
 * the room is left, transferPick is cleared and onLeft is called.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RoomInfoTransferList(
    private val transferPick: MutableState<Map<String, String>?>,
    private val scope: CoroutineScope,
    private val onLeft: () -> Unit,
    private val ctx: Context,
    private val roomId: String,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // A null transferPick renders zero rows.
        val mp = transferPick.value ?: emptyMap<String, String>()
        lazyColumn.items(mp.size) { index ->
            val entry = mp.entries.toList()[index]
            val row =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = {
                            // Transfer ownership to the picked member, then leave the room
                            scope.launch {
                                val ok =
                                    withContext(Dispatchers.IO) {
                                        Api.transferOwner(roomId, entry.key)
                                    }
                                // A failed transfer stops here, so leave is never called,
                                // transferPick stays set and onLeft does not run.
                                if (!ok) {
                                    RainToast.error(ctx, "转让失败")
                                    return@launch
                                }
                                withContext(Dispatchers.IO) { Api.leave(roomId) }
                                transferPick.value = null
                                onLeft()
                            }
                        },
                    ).padding(vertical = 12.dp)
            Text(entry.value, row, fontSize = 15.sp)
        }
    }
}
