/*
 * Holds the string resource id of the chevron used by several screens.
 */
package com.dalvanix.jialian

/** 界面里共用的字符串资源 */
object Theme {
    val CHEVRON = R.string.chevron
}
