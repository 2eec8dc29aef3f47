package com.dalvanix.jialian

// 修复权限等级
suspend fun repairPowerLevels(roomId:String) = Api.repairPowerLevels(roomId)
