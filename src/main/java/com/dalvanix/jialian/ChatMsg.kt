package com.dalvanix.jialian

/** 一条聊天消息（mine=是否本机发出）。quoteName/quoteText=引用的发送者与内容。 */
data class ChatMsg(
    val id: String,
    val sender: String,
    val text: String,
    val ts: Long,
    val mine: Boolean,
    val msgtype: String = "m.text",
    val url: String = "",
    val duration: Long = 0,
    val geo: String = "",
    val geoName: String = "",
    val geoAddr: String = "",
    val geoAcc: Float = 0f,
    val quoteName: String = "",
    val quoteText: String = "",
    val mentions: List<String> = emptyList(),
    val silent: Boolean = false,
)
