package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/**
 * Each helper only reads or writes value, so a write goes through Compose snapshot state and
 * readers recompose.
 */
private fun readTrackListState(state: MutableState<List<Track>>) = state.value
private fun readStringState(state: MutableState<String>) = state.value
private fun readPageIndexState(state: MutableState<Int>) = state.value
private fun writePageIndexState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readSelectedIndexState(state: MutableState<Int>) = state.value
private fun writeSelectedIndexState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readFlagState(state: MutableState<Boolean>) = state.value
private fun writeFlagState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readDurationState(state: MutableState<Long?>) = state.value
private fun readTrackListStateB(state: MutableState<List<Track>>) = state.value
private fun readCountState(state: MutableState<Int>) = state.value
private fun writeCountState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readEnabledState(state: MutableState<Boolean>) = state.value
private fun writeEnabledState(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readOffsetState(state: MutableState<Int>) = state.value
private fun writeOffsetState(state: MutableState<Int>, value: Int) { state.value = value }
private fun readVolumeState(state: MutableState<Float?>) = state.value
/**
 * Truncates to whole seconds and clamps negatives to zero, so -500 gives "0:00". Minutes never
 * roll into hours: 125000 gives "2:05" and 3725000 gives "62:05".
 */
fun fmtMusicDur(ms: Long): String { val t = (ms / 1000).toInt().coerceAtLeast(0); return "${t / 60}:${(t % 60).toString().padStart(2, '0')}" }
