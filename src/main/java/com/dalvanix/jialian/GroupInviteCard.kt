/*
 * Draws one pending room invite with its avatar, its name and a line that reads as a direct chat
 * request or a group invite, depending on isDirect. While busy is true only a processing label is
 * drawn, so neither callback can fire again until the caller clears busy.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 聊天列表顶部的一条房间邀请：接受 / 拒绝；处理中两个按钮都不显示 */
@Composable
fun GroupInviteCard(invite: RoomInvite, busy: Boolean, onAccept: () -> Unit, onDecline: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Palette.card).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Avatar(invite.name, size = 44, uid = invite.roomId)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all leftover width, which keeps the two actions pinned
        // to the right edge.
        Column(Modifier.weight(1f)) {
            Text(invite.name, color = Palette.text, fontSize = 16.sp)
            Text(if (invite.isDirect) "${invite.inviter} 想和你聊天" else "${invite.inviter} 邀请你加入群聊", color = textGray, fontSize = 13.sp)
        }
        if (busy) Text("处理中…", color = textGray, fontSize = 14.sp)
        else {
            Text("拒绝", color = textGray, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onDecline).padding(8.dp))
            Text("接受", color = weChatGreen, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onAccept).padding(8.dp))
        }
    }
}
