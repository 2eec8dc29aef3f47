/*
 * Forwards the call pages' room and friend requests to Api. createRoom creates a group with no
 * invitees, and inviteUser widens the short id with Api.fullId.
 */
package com.dalvanix.jialian

/** 通话页用的房间/好友接口，都交给 Api（阻塞调用，调用方放到 IO 线程） */
object HttpUtils {
    /**
     * Fixed page size of 20 messages.
     */
    fun getRoomMessages(roomId: String) = Api.messages(roomId, 20)
    fun getRoomMembers(roomId: String) = Api.members(roomId)
    fun createRoom(name: String) = Api.createGroup(emptyList(), name)
    fun inviteUser(roomId: String, user: String) = Api.invite(roomId, Api.fullId(user))
    /** 好友列表：id、name、remark */
    suspend fun getFriendList() = fetchFriendList()
}
