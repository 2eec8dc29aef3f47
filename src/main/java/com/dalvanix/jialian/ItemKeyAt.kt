package com.dalvanix.jialian

/** itemKey 默认 lambda 适配：itemKey(i)= key(items[i])。 */
internal class ItemKeyAt<T: Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * i must lie in 0 until items.size, or items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any = key(items[i])
}
