package com.dalvanix.jialian

/**
 * Returns a fifth of p1, truncated toward zero, so 12 gives 2.
 */
internal object MainActivityKtScreenSlideIn2 : Function1<Int, Int> {
    override fun invoke(p1: Int): Int = p1 / 5
}
