package com.dalvanix.jialian

// MessageIdMatcher 用「消息 id 是否一致」判断是否同一条
fun MessageIdMatcher(id: String): (ChatMsg) -> Boolean = { it.id == id }
