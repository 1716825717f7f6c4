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
 * One 4-second voice recording: a 3-2-1 countdown, the capture on the IO
 * dispatcher with a progress clock running beside it, then the result
 * written back into the take list and the screen state.
 */
internal suspend fun CoroutineScope.runSingleTake(
    ctx: Context,
    takes: SnapshotStateList<FloatArray?>,
    rerecorded: String,
    captured: String,
    tooQuiet: String,
    countdown: MutableState<Int>, index: MutableState<Int>,
    recording: MutableState<Boolean>,
    recordProgress: MutableState<Float>, secondsLeft: MutableState<Int>,
    note: MutableState<String>, failed: MutableState<VoiceListener.Reason?>,
) {
    // 3-2-1 countdown, one haptic tap per count
    for (s in 3 downTo 1) {
        countdown.value = s; Haptics.voiceHit(ctx, 1); delay(750)
    }
    countdown.value = 0
    // Read before the capture, since a successful take overwrites this slot; it picks the
    // rerecorded note over the captured one.
    val rerecord = takes[index.value] != null
    recording.value = true; recordProgress.value = 0f
    secondsLeft.value = 4
    Haptics.preAlert(ctx)

    // the progress ticks while the capture blocks — driven off the
    // launched coroutine below, cancelled once the capture returns
    val clock = launch {
        val take = 4000L
        var elapsed = 0L
        while (elapsed < take) {
            delay(100); elapsed += 100
            recordProgress.value = (elapsed.toFloat() / take).coerceIn(0f, 1f)
            // Rounds remaining time up to whole seconds: 3900 ms left shows 4, 900 ms shows 1, and
            // 0 only at the end.
            secondsLeft.value =
                (((take - elapsed + 999) / 1000).toInt()).coerceAtLeast(0)
        }
    }
    // Interruptible, so cancelling this coroutine interrupts the blocking capture thread instead
    // of waiting for it to finish.
    val result = runInterruptible(Dispatchers.IO) {
        VoiceEnroll.captureOne(ctx)
    }
    clock.cancel()
    recording.value = false
    recordProgress.value = 0f

    when (result) {
        is VoiceEnroll.Result.Ok -> {
            takes[index.value] = result.vector
            Haptics.voiceHit(ctx, 2)   // confirm burst
            note.value = if (rerecord) rerecorded else captured
            // Searches from the start, so an earlier empty slot is filled before later ones; with
            // none left the index stays put.
            val next = takes.indexOfFirst { it == null }
            if (next >= 0) index.value = next   // auto-advance
        }
        is VoiceEnroll.Result.TooQuiet -> note.value = tooQuiet
        is VoiceEnroll.Result.Failed -> failed.value = result.reason
    }
}
