/*
 * Supplies LazyColumn content with one clickable row per friend in inviteList, showing an avatar
 * and the remark, or the name when the remark is blank. A click launches a coroutine in scope that
 * invites that friend to roomId on the IO dispatcher. On success it shows a short toast, clears
 * the inviting flag and calls reloadMembers with members and myPL. On any exception it shows a
 * long toast with the error message instead.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class InviteListContent(
    private val inviteList: MutableState<List<Friend>>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val roomId: String,
    private val inviting: MutableState<Boolean>,
    private val members: MutableState<Map<String, String>>,
    private val myPL: MutableIntState
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.items(inviteList.value) { f ->
            Row(
                Modifier.fillMaxWidth().clickable {
                    scope.launch {
                        try {
                            // Only the invite request runs on Dispatchers.IO. If it throws, the
                            // toast, the flag change and the reload below are all skipped.
                            withContext(Dispatchers.IO) {
                                // The user ID is built as @id:host, so friend id alice with host h
                                // gives @alice:h.
                                Api.invite(roomId, "@${f.id}:${Api.host()}")
                            }
                            Toast.makeText(
                                ctx,
                                "已邀请 ${f.remark.ifBlank { f.name }}",
                                Toast.LENGTH_SHORT
                            ).show()
                            // Cleared only after a successful invite, so the flag stays set when
                            // the call fails.
                            inviting.value = false
                            reloadMembers(scope, ctx, roomId, members, myPL)
                        } catch (e: Exception) {
                            // A null exception message yields an empty suffix after the colon.
                            Toast.makeText(
                                ctx,
                                "邀请失败：${e.message ?: ""}",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }.padding(vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Avatar(
                    f.remark.ifBlank { f.name },
                    size = 36,
                    uid = "@${f.id}:${Api.host()}"
                )
                Spacer(Modifier.width(10.dp))
                Text(f.remark.ifBlank { f.name }, fontSize = 15.sp)
            }
        }
    }
}
