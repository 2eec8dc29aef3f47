package com.dalvanix.jialian

// 设置群邀请权限等级
suspend fun setInviteLevel(roomId:String, lv:Int) = Api.setInviteLevel(roomId, lv)
