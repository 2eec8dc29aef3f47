package com.dalvanix.jialian

/** 沿 parentId 向上找到这条评论所在楼层的根评论 id */
fun rootIdOf(byId: Map<String, ShortVideoComment>, comment: ShortVideoComment): String =
    generateSequence(comment) { byId[it.parentId] }.last().let { it.parentId.ifBlank { it.id } }
