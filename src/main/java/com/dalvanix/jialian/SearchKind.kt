package com.dalvanix.jialian

/** 全局搜索结果的类别：消息、会话、文件、群待办、文档、名片、日期 */
enum class SearchKind { MSG, ROOM, FILE, TODO, DOC, CONTACT, DATE }
