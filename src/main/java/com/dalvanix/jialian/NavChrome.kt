package com.dalvanix.jialian

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** 顶层导航深度。 */
object NavChrome { var depth by mutableIntStateOf(0) }
