/*
 * Reduces a display name to one uppercase letter or '#' for grouping contacts, using a Han-Latin
 * transliterator that is built once, when the object is first used.
 */
package com.dalvanix.jialian

import android.icu.text.Transliterator

// ── 好友按名字首字母分组 ──
//   · ASCII 字母取自身大写；其他 ASCII 字符归 '#'；
//   · 非 ASCII 首字符经 ICU Han-Latin 转写，取结果中第一个字母；
//   · 空名、转写无字母或出错时归 '#'。
object PyInitial {
    /**
     * If ICU cannot supply the transliterator, every non-ASCII name falls into '#'.
     */
    private val tr: Transliterator? =
        try { Transliterator.getInstance("Han-Latin") } catch (e: Exception) { null }

    fun of(name: String): Char {
        if (name.isBlank()) return '#'
        val c = name[0]
        if (c.code < 0x80) return if (c.isLetter()) c.uppercaseChar() else '#'
        return try {
            // For example, 张 transliterates to "zhāng", which gives 'Z'.
            tr?.transliterate(c.toString())?.firstOrNull { it.isLetter() }?.uppercaseChar() ?: '#'
        } catch (e: Exception) { '#' }
    }
}
