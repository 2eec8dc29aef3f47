/*
 * Builds a message predicate that matches ids present in picked.
 */
package com.dalvanix.jialian

fun PickedMessageFilter(picked: List<String>): (ChatMsg) -> Boolean = { it.id in picked }
