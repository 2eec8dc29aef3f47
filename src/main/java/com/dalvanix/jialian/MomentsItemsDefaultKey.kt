/*
 * Key function that returns null for every item it receives.
 */
package com.dalvanix.jialian

private object MomentsItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
