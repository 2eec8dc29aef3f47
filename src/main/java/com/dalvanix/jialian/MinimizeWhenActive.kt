/*
 * Sets Call.minimized only when Call.state is 1 or 3; in any other state nothing changes.
 */
package com.dalvanix.jialian

private val MinimizeWhenActive: () -> Unit = {
    if (Call.state.value == 1 || Call.state.value == 3) Call.minimized.value = true
}
