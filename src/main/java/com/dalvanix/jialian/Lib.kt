package com.dalvanix.jialian

/** A library's attribution: name, version and licence. */
data class Lib(val name: String, val version: String, val license: String)
