/*
 * Checks that MainActivity, started under Robolectric with no stored token, opens on the login
 * screen. The screen must show the account and password labels and a clickable login button.
 */
package com.dalvanix.jialian

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnLoginScreenWithoutToken() {
        rule.onNodeWithText("账号").assertExists()
        rule.onNodeWithText("密码").assertExists()
        rule.onNode(hasText("登录") and hasClickAction()).assertExists()
    }
}
