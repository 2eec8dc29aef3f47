package com.dalvanix.jialian

// 读取自己在群内的权限等级
suspend fun PowerLevelReader(roomId:String): Int  = Api.myPower(roomId)
