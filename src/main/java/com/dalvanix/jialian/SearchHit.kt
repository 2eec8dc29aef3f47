package com.dalvanix.jialian

// 搜索结果：所在房间 + 命中的消息
data class SearchHit(val roomId: String, val msg: ChatMsg)
