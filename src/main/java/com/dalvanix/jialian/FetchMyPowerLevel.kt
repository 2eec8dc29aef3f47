package com.dalvanix.jialian

// 获取自己在群内的权限等级
suspend fun fetchMyPowerLevel(roomId:String): Int  = Api.myPower(roomId)
