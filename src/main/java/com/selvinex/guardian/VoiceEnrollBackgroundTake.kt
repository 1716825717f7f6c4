/*
 * Records one background-noise take: a 3-2-1 countdown, then eight clips captured by a blocking
 * call on the IO dispatcher while a launched child coroutine drives a 17-second progress clock.
 * Once the capture returns, the clock is cancelled and the result is written into the shared
 * screen state.
 */
package com.selvinex.guardian

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * The background-track take — 8 clips captured by
 * [VoiceEnroll.captureBackground] while a 17 s clock runs. Same shape as
 * [runSingleTake].
 */
internal suspend fun CoroutineScope.runBackgroundTake(
    ctx: Context,
    bgTakes: SnapshotStateList<List<FloatArray>>, slot: Int,
    captured: String, tooQuiet: String,
    countdown: MutableState<Int>, recording: MutableState<Boolean>,
    recordProgress: MutableState<Float>, secondsLeft: MutableState<Int>,
    note: MutableState<String>, failed: MutableState<VoiceListener.Reason?>,
) {
    for (s in 3 downTo 1) {
        countdown.value = s; Haptics.voiceHit(ctx, 1); delay(750)
    }
    countdown.value = 0
    recording.value = true; recordProgress.value = 0f
    secondsLeft.value = 17
    Haptics.preAlert(ctx)

    // the progress ticks while the capture blocks, off the launched
    // coroutine below, cancelled once the capture returns
    val clock = launch {
        val total = 17000L
        var elapsed = 0L
        while (elapsed < total) {
            delay(100); elapsed += 100
            recordProgress.value = (elapsed.toFloat() / total).coerceIn(0f, 1f)
            // Rounds up, so 16100 ms elapsed leaves (900 + 999) / 1000 = 1 second shown rather
            // than 0.
            secondsLeft.value =
                (((total - elapsed + 999) / 1000).toInt()).coerceAtLeast(0)
        }
    }
    val result = runInterruptible(Dispatchers.IO) {
        VoiceEnroll.captureBackground(ctx, 8)
    }
    // The capture can return before or after the 17 seconds, so progress may stop short of 1
    // before the reset below.
    clock.cancel()
    recording.value = false
    recordProgress.value = 0f

    when (result) {
        is VoiceEnroll.BgResult.Ok -> {
            // The slot must be a valid index into bgTakes, and any earlier take in that slot is
            // replaced; a quiet or failed take leaves the slot unchanged.
            bgTakes[slot] = result.vectors
            Haptics.voiceHit(ctx, 2)
            note.value = captured
        }
        is VoiceEnroll.BgResult.TooQuiet -> note.value = tooQuiet
        is VoiceEnroll.BgResult.Failed -> failed.value = result.reason
    }
}
