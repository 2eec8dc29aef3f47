package com.dalvanix.jialian

import androidx.compose.runtime.Composable

/** 首页标签：通讯录 */
@Composable
fun ContactsTab(onOpenRoom: (String, String) -> Unit) {
    // the tab's content comes with issue 06
}
