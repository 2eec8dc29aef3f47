package com.dalvanix.jialian

internal fun profileGenderSave(
    choice: String,
    gender: androidx.compose.runtime.MutableState<String>,
    edit: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    ctx: android.content.Context,
    region: androidx.compose.runtime.MutableState<String>,
    signature: androidx.compose.runtime.MutableState<String>,
): () -> Unit {
    // Sets gender before the save call, which receives the same gender state holding choice.
    return { gender.value = choice; edit.value = ""; profileScreenSaveProfile(scope, ctx, gender, region, signature) }
}
