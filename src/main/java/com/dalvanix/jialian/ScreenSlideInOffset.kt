package com.dalvanix.jialian

/**
 * Returns a fifth of fullSize, truncated toward zero, so 12 gives 2.
 */
internal object ScreenSlideInOffset : Function1<Int, Int> {
    override fun invoke(fullSize: Int): Int = fullSize / 5
}
