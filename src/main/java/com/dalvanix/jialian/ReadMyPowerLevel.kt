package com.dalvanix.jialian

// 读取自己在群内的权限等级
suspend fun readMyPowerLevel(roomId:String): Int  = Api.myPower(roomId)
