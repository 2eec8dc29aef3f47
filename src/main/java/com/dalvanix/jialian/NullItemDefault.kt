/*
 * Stateless singleton, so every caller shares one instance that ignores its argument.
 */
package com.dalvanix.jialian

/** itemKey fallback：null。 */
private object NullItemDefault : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null
}
