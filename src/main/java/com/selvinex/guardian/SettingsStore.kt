/*
 * Reads and writes the user's toggles in the private "ra_settings" prefs file, always opened
 * through the application context. Each getter supplies its own default when a key is absent. Each
 * setter writes with apply, so the write finishes asynchronously. Two settings are linked: turning
 * disguise on also switches the voice trigger off. Buzz strength is kept within 1..3.
 */
package com.selvinex.guardian

import android.content.Context

/** User preferences. */
object SettingsStore {
    private const val PREFS = "ra_settings"
    private const val K_DISCREET = "discreet_notifications"
    private const val K_SMS_ALERTS = "sms_alerts"
    private const val K_REQUIRE_PIN_STOP = "require_pin_to_stop"
    private const val K_DISGUISE = "disguise_enabled"
    private const val K_VOICE = "voice_trigger"
    private const val K_BUZZ = "buzz_strength"

    /**
     * Discreet notifications are off until set.
     */
    fun isDiscreet(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(K_DISCREET, false)

    fun setDiscreet(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(K_DISCREET, on).apply()
    }

    /** SMS alerts (off by default). */
    fun isSmsAlerts(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_SMS_ALERTS, false)

    fun setSmsAlerts(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_SMS_ALERTS, on).apply()
    }

    /** Require the PIN to stop an active SOS (default on). */
    fun requirePinToStop(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_REQUIRE_PIN_STOP, true)

    /**
     * Because the getter defaults to true, the PIN is required until the user turns this setting
     * off.
     */
    fun setRequirePinToStop(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_REQUIRE_PIN_STOP, on).apply()
    }

    /** Disguise mode (off by default). */
    fun isDisguise(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_DISGUISE, false)

    fun setDisguise(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_DISGUISE, on).apply()
        // This only works one way: turning disguise off does not switch the voice trigger back on,
        // and setVoiceTrigger(true) does not check disguise.
        if (on) setVoiceTrigger(ctx, false) // enabling disguise turns the voice trigger off
    }

    /**
     * The voice trigger defaults to off.
     */
    fun isVoiceTrigger(ctx: Context): Boolean =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(K_VOICE, false)

    fun setVoiceTrigger(ctx: Context, on: Boolean) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(K_VOICE, on).apply()
    }

    /** Buzz intensity, clamped to 1..3 (default 2). */
    fun buzzStrength(ctx: Context): Int =
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_BUZZ, 2).coerceIn(1, 3)

    /**
     * The level is clamped before it is stored, so 5 is saved as 3 and 0 as 1. buzzStrength clamps
     * again on read, so any stored value comes back in range.
     */
    fun setBuzzStrength(ctx: Context, level: Int) {
        ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(K_BUZZ, level.coerceIn(1, 3)).apply()
    }
}
