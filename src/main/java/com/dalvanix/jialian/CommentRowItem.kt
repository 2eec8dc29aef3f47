/*
 * Lays out one comment row: an avatar, then a weighted middle column with the author, the content
 * and the action links, then a like toggle at the end. Each tap goes to the caller's callback, and
 * nothing here changes the comment.
 */
package com.dalvanix.jialian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 一条评论：头像、昵称、内容（回复时带「回复 某人」），点赞、回复、自己的可删除；回复缩进 */
@Composable
fun CommentRowItem(comment: ShortVideoComment, isReply: Boolean, onReply: () -> Unit, onLike: () -> Unit, onDelete: () -> Unit) {
    // Replies get a wider start inset (63 dp instead of 16) and a smaller avatar (28 instead of
    // 36), so they read as nested under the top-level comment.
    Row(Modifier.fillMaxWidth().padding(start = if (isReply) 63.dp else 16.dp, end = 16.dp, top = 8.dp, bottom = 4.dp)) {
        Avatar(comment.author, if (isReply) 28 else 36, comment.authorId)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(comment.author, color = TextGray, fontSize = 13.sp)
            // The "回复 name：" prefix appears only on a reply row with a non-blank replyTo. A
            // top-level row shows the bare content even when replyTo is set.
            Text((if (comment.replyTo.isNotBlank() && isReply) "回复 ${comment.replyTo}：" else "") + comment.content, color = Palette.text, fontSize = 15.sp)
            Row {
                Text("回复", Modifier.clickable(onClick = onReply).padding(end = 16.dp, top = 4.dp), color = TextGray, fontSize = 12.sp)
                // Delete is offered only for comments flagged mine.
                if (comment.mine) Text("删除", Modifier.clickable(onClick = onDelete).padding(top = 4.dp), color = TextGray, fontSize = 12.sp)
            }
        }
        Text((if (comment.liked) "♥ " else "♡ ") + comment.likeCount, Modifier.clickable(onClick = onLike).padding(4.dp),
            color = if (comment.liked) Color.Red else TextGray, fontSize = 13.sp)
    }
}
