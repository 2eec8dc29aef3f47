/*
 * Plain value holding one permission string with its display name and description.
 */
package com.dalvanix.jialian

data class PermItem(val perm: String, val name: String, val desc: String)
