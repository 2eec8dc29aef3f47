/*
 * Content-type function that returns null for any item it receives.
 */
package com.dalvanix.jialian

private object NullItemContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
