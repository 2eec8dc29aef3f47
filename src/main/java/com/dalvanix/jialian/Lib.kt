package com.dalvanix.jialian

/** A library's attribution: name, version and licence. */
data class Lib(val name: String, val version: String, val license: String)

/** 应用所用的库（pom.xml 里的），设置页“开源许可”列出 */
internal val appLibs = listOf(
    Lib("Kotlin", "2.2.21", "Apache-2.0"), Lib("kotlinx.coroutines", "1.9.0", "Apache-2.0"),
    Lib("kotlinx.serialization", "1.7.3", "Apache-2.0"), Lib("Jetpack Compose", "1.7.6", "Apache-2.0"),
    Lib("Compose Material3", "1.3.1", "Apache-2.0"), Lib("AndroidX Activity", "1.9.3", "Apache-2.0"),
    Lib("AndroidX Core", "1.13.1", "Apache-2.0"), Lib("AndroidX Lifecycle", "2.8.7", "Apache-2.0"),
    Lib("AndroidX WorkManager", "2.9.1", "Apache-2.0"), Lib("AndroidX Room", "2.6.1", "Apache-2.0"),
    Lib("AndroidX Media3", "1.4.1", "Apache-2.0"), Lib("Guava", "33.3.1-android", "Apache-2.0"),
    Lib("ZXing", "3.5.3", "Apache-2.0"), Lib("webrtc-java", "0.14.0", "Apache-2.0"),
)
