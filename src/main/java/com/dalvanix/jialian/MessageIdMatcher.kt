package com.dalvanix.jialian

// messageIdMatcher 用「消息 id 是否一致」判断是否同一条
fun messageIdMatcher(id: String): (ChatMsg) -> Boolean = { it.id == id }
