package com.dalvanix.jialian

/** 发件箱里的一条：kind=text/image/...，path=待传的本地文件，meta=附加字段(JSON)，failed=已放弃待手动重试 */
data class OutMsg(
    val id: String, val roomId: String, val kind: String, val body: String, val path: String,
    val mime: String, val meta: String, val createdAt: Long, val attempts: Int, val failed: Boolean, val err: String,
)
