package com.selvinex.guardian

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Vibration helper for voice hits and pre-alerts. */
object Haptics {

    private fun vibrator(ctx: Context): Vibrator? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        } catch (_: Exception) {
            null
        }
    }

    // Level → pulse on-time (ms) and amplitude. Any level other than 1 or 3
    // gets the medium profile.
    private fun profile(level: Int): Pair<Long, Int> = when (level) {
        1 -> 55L to 120
        3 -> 160L to 255
        else -> 100L to 200
    }

    /** 1–2 short pulses at the configured strength. */
    fun voiceHit(ctx: Context, count: Int) = voiceHit(ctx, count, SettingsStore.buzzStrength(ctx))

    /** Voice hit at an explicit strength level. */
    fun voiceHit(ctx: Context, count: Int, level: Int) {
        val v = vibrator(ctx) ?: return
        // A count of 0 or less still gives one pulse, and anything above 2 gives two.
        val hits = count.coerceIn(1, 2)
        val (on, amp) = profile(level)
        val gap = 110L

        // Leading zero-length silent step, then pulses separated by gaps.
        val timings = ArrayList<Long>(hits * 2)
        val amps = ArrayList<Int>(hits * 2)
        // The first waveform entry is an off delay, so a zero-length one starts the pulse at once.
        // Example: count 2 at level 3 gives timings [0,160,110,160] and amps [0,255,0,255].
        timings.add(0L); amps.add(0)
        for (i in 0 until hits) {
            timings.add(on); amps.add(amp)
            if (i < hits - 1) { timings.add(gap); amps.add(0) }
        }
        try {
            if (v.hasAmplitudeControl()) {
                v.vibrate(VibrationEffect.createWaveform(timings.toLongArray(), amps.toIntArray(), -1))
            } else {
                // No amplitude control: a non-repeating on/off waveform at full strength.
                v.vibrate(VibrationEffect.createWaveform(timings.toLongArray(), -1))
            }
        } catch (_: Throwable) {
            // A vibration must never crash the host process.
        }
    }

    /** Pre-warning: long, short, long pulse at the configured strength. */
    fun preAlert(ctx: Context) = preAlert(ctx, SettingsStore.buzzStrength(ctx))

    /** Pre-alert at an explicit strength level. */
    fun preAlert(ctx: Context, level: Int) {
        val v = vibrator(ctx) ?: return
        val amps = IntArray(6)
        amps[0] = 0
        val (on, amp) = profile(level)
        // Example at level 1: timings [0,110,90,55,90,110], which is long, short, long with 90 ms
        // gaps.
        val timings = longArrayOf(0L, on * 2, 90L, on, 90L, on * 2)
        amps[1] = amp; amps[2] = 0; amps[3] = amp; amps[4] = 0; amps[5] = amp
        try {
            if (v.hasAmplitudeControl()) v.vibrate(VibrationEffect.createWaveform(timings, amps, -1))
            else v.vibrate(VibrationEffect.createWaveform(timings, -1))
        } catch (_: Throwable) {
        }
    }
}
