/*
 * Dialog body text at 15sp asking the user to confirm handing group ownership to newOwnerName.
 */
package com.dalvanix.jialian

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun TransferConfirmText(newOwnerName: String) {
    Text(
        text = "确定把群主转让给 $newOwnerName？转让后你将成为普通成员。",
        fontSize = 15.sp
    )
}
