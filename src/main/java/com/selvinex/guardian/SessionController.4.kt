package com.selvinex.guardian

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Singleton holding session state; calls that need appContext return without effect until it is
 * set.
 */
object SessionController {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private lateinit var appContext: Context

    private var otpCooldownJob: Job? = null

    /** Save the display name (trimmed, at most 30 characters). */
    fun setNickname(name: String) {
        if (!::appContext.isInitialized) return
        // Trimmed before capping, so "  Ann  " is stored as "Ann"; input blank after trimming
        // never reaches Api.
        val trimmed = name.trim().take(30)
        if (trimmed.isBlank()) {
            update {
                it.copy(
                    nicknameNote = null,
                    nicknameError = appContext.getString(R.string.err_name_required)
                )
            }
            return
        }
        Api.setDisplayName(trimmed)
        update {
            it.copy(
                nickname = trimmed,
                nicknameNote = appContext.getString(R.string.err_saved),
                nicknameError = null
            )
        }
    }

    fun clearNicknameFeedback() {
        if (_state.value.nicknameError != null || _state.value.nicknameNote != null) {
            update { it.copy(nicknameNote = null, nicknameError = null) }
        }
    }

    fun canToggleDisguise(): Boolean =
        _state.value.phase == Phase.IDLE && !_state.value.decoyActive

    /** Re-read the disguise and voice trigger settings; entering disguise drops guardian state. */
    fun reloadDisguise() {
        if (!::appContext.isInitialized) return
        update {
            it.copy(
                disguiseError = null,
                disguise = SettingsStore.isDisguise(appContext),
                voiceTrigger = SettingsStore.isVoiceTrigger(appContext)
            )
        }
        // Disguise drops guardian state and cancels every guardian notification.
        if (SettingsStore.isDisguise(appContext)) {
            clearGuardianState()
            GuardianNotify.cancelAll(appContext)
        }
    }

    /** The voice trigger can't be switched on while disguised. */
    fun setVoiceTrigger(on: Boolean) {
        if (!::appContext.isInitialized) return
        // Switching on is refused while disguised; switching off always goes through.
        if (on && SettingsStore.isDisguise(appContext)) return
        SettingsStore.setVoiceTrigger(appContext, on)
        // Any change resets the hit count and status so old detections don't carry over.
        update { it.copy(voiceTrigger = on, voiceHitCount = 0, voiceStatus = null) }
    }

    fun openProfile() {
        loadCallNumber()
        update {
            it.copy(
                nicknameNote = null,
                nicknameError = null,
                callNumberError = null,
                callNumberNote = null
            )
        }
    }

    fun clearCallNumberFeedback() {
        if (_state.value.callNumberError != null || _state.value.callNumberNote != null) {
            update { it.copy(callNumberError = null, callNumberNote = null) }
        }
    }

    private fun loadCallNumber() {
        if (!::appContext.isInitialized) return
        update {
            it.copy(
                callNumber = CallNumberStore.get(appContext),
                callNumberError = null,
                callNumberNote = null
            )
        }
    }

    /** Save the optional guardian call number (validated, or cleared). */
    fun setCallNumber(input: String?) {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        val ctx = appContext
        // A null or blank input means the stored number is cleared.
        val typed = input?.let { AlertSms.normalizePhone(it) } ?: ""
        val clearing = typed.isBlank()
        // After normalizing, an optional leading + and 7 to 15 digits are accepted:
        // "+441234567890" passes, "12345" fails.
        if (!clearing && !typed.matches(Regex("^\\+?[0-9]{7,15}$"))) {
            update { it.copy(callNumberError = ctx.getString(R.string.err_phone_invalid), callNumberNote = null) }
            return
        }
        update { it.copy(callNumberBusy = true, callNumberError = null, callNumberNote = null) }
        scope.launch { saveCallNumber(clearing, typed) }
    }

    /** Toggle discreet mode. Persisted locally; refreshes the service notification. */
    fun setDiscreet(on: Boolean) {
        if (!::appContext.isInitialized) return
        SettingsStore.setDiscreet(appContext, on)
        update { it.copy(discreet = on) }
        refreshServiceNotification()
    }

    private fun refreshServiceNotification() {
        // With no current service mode, no service is started.
        currentServiceMode()?.let { startSessionService(it) }
    }

    fun refreshLocationServiceState() {
        if (!::appContext.isInitialized) return
        val off = !LocationState.isLocationOn(appContext)
        // Acts only when the on/off state changes, so repeated checks don't restart the service.
        if (off != _state.value.locationServiceOff) {
            update { it.copy(locationServiceOff = off) }
            if (_state.value.phase == Phase.ACTIVE && !_state.value.decoyActive) {
                refreshServiceNotification()
            }
        }
    }

    // ---- auth ----
    // OTP "email stage 1 / code stage 2" state + flow. otpEmail is remembered
    // across screens so neither stage has to ask again.

    /** Send a sign-in code to this email. After a successful send, the
     *  30-second resend cooldown starts automatically. */
    fun requestOtp(email: String) {
        val trimmed = email.trim()
        // The busy flag blocks a second request while one is in flight.
        if (trimmed.isBlank() || _state.value.busy) return
        update { it.copy(busy = true, authError = null, authNote = null) }
        scope.launch { sendOtp(trimmed) }
    }

    /** Re-send the code reusing the email captured on stage 1. No-op if the
     *  client is still in the cooldown window. */
    fun resendOtp() {
        val current = _state.value
        // Resend needs a sent code, no request in flight and a finished 30-second cooldown.
        if (!current.otpSent || current.busy || current.otpResendSecondsLeft > 0) return
        val e = current.otpEmail
        if (e.isBlank()) return
        requestOtp(e)
    }

    /** Verify the typed 6-digit code. */
    fun verifyOtp(code: String) {
        val e = _state.value.otpEmail
        // Non-digits are dropped, so "123 456" becomes "123456"; anything but exactly six digits
        // is ignored.
        val clean = code.filter { it.isDigit() }
        if (e.isBlank() || clean.length != 6 || _state.value.busy) return
        update { it.copy(busy = true, authError = null, authNote = null) }
        scope.launch { submitOtp(e, clean) }
    }

    /** Back to stage 1 manually (e.g. user wants to retype their email). */
    fun backToEmailEntry() {
        // Stops the cooldown timer; otpEmail is left in state.
        otpCooldownJob?.cancel()
        otpCooldownJob = null
        update {
            it.copy(
                busy = false,
                authError = null,
                otpSent = false,
                otpResendSecondsLeft = 0,
                authNote = null
            )
        }
    }

    private fun onOtpSent(email: String) {
        update {
            it.copy(
                busy = false,
                authError = null,
                otpSent = true,
                otpEmail = email,
                authNote = appContext.getString(R.string.err_code_sent_note)
            )
        }
        startOtpCooldown()
    }

    private fun startOtpCooldown() {
        // Cancels any running timer first so two jobs never count down the same field.
        otpCooldownJob?.cancel()
        update { it.copy(otpResendSecondsLeft = 30) }
        otpCooldownJob = scope.launch {
            runOtpCooldown()
        }
    }

    // Errors meaning the server won't say whether this address may sign in
    // (OTP or sign-up disabled).
    private fun isEnumerationSilence(e: ApiException): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device language; both code and message
        // are matched by substring.
        val c = e.code.lowercase(Locale.ROOT)
        val m = e.message.lowercase(Locale.ROOT)
        return c.contains("otp_disabled") ||
            c.contains("signup_disabled") ||
            m.contains("signups not allowed") ||
            m.contains("signups are disabled") ||
            m.contains("signup is disabled") ||
            m.contains("signup disabled")
    }
}
