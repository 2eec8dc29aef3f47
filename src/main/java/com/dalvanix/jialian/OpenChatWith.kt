package com.dalvanix.jialian

import android.content.Context

/** 名片上的「发消息」：openChatSession 找到或建好私聊并打开（名片没有备注，用昵称） */
internal suspend fun openChatWith(name: String, onChat: (String, String) -> Unit, ctx: Context, uid: String) =
    openChatSession(ctx, uid, name, onChat)
