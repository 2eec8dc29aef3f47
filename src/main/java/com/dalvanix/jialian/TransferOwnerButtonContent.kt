/*
 * Renders the confirm button of the ownership-transfer dialog. It passes its parameters into a
 * TransferOwnerClick, which on tap clears transferConfirm and launches transferOwnerCoroutine.
 * That coroutine updates ownerId, plVersion and memberInfo and passes members and myPL on to
 * reloadMembers.
 */
package com.dalvanix.jialian

import android.content.Context

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun TransferOwnerButtonContent(
    scope: CoroutineScope,
    transferConfirm: MutableState<String?>,
    ctx: Context, newOwnerName: String, newOwner: String, roomId: String,
    ownerId: MutableState<String?>, plVersion: MutableIntState, memberInfo: MutableState<String?>,
    members: MutableState<Map<String, String>>, myPL: MutableIntState
) {
    TextButton(
        onClick = TransferOwnerClick(
            scope, transferConfirm, ctx, newOwnerName, newOwner, roomId, ownerId, plVersion, memberInfo, members, myPL
        ),
        content = { Text("确定") }
    )
}
