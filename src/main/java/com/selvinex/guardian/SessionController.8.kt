package com.selvinex.guardian

import android.content.Context
import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SessionController {

    lateinit var appContext: Context

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; IO suits the network and
     * disk calls made here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var pendingResume: DecoyStore.Saved? = null

    // Live session state; sessionId/sessionKey are mirrored to SessionStore by persistCurrentSession.
    private class DecoyStream(val sessionId: String, val key: Crypto.SessionKey, val nextSeq: AtomicInteger)
    @Volatile private var decoyStream: DecoyStream? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var sessionKey: Crypto.SessionKey? = null
    private val nextSeq = AtomicInteger(0)
    @Volatile private var triggerIdemKey: String? = null
    /** Deadline of the running check-in, if any. */
    @Volatile private var checkinDeadlineMs: Long? = null
    private var preAlertJob: Job? = null
    private var triggerJob: Job? = null
    private var checkinJob: Job? = null
    private var sosJob: Job? = null
    private var decoyJob: Job? = null
    /** Non-null while an OTP cooldown runs. */
    private var otpCooldownJob: Job? = null
    /** Whether the SMS alert was already sent for this session. */
    @Volatile private var smsSentForSession = false
    /** Whether provisioning has already been fetched. */
    @Volatile private var provisioningFetched = false

    internal data class ArmProposal(val proposalId: String, val tell: Boolean, val guardianName: String)

    /**
     * Running jobs are cancelled before any memory or disk state is cleared, and the service is
     * stopped last.
     */
    private fun wipeEverythingLocal() {
        preAlertJob?.cancel(); triggerJob?.cancel(); checkinJob?.cancel()
        sosJob?.cancel(); decoyJob?.cancel(); otpCooldownJob?.cancel()
        otpCooldownJob = null
        decoyStream = null
        sessionId = null; sessionKey = null
        nextSeq.set(0); triggerIdemKey = null; checkinDeadlineMs = null
        pendingResume = null; smsSentForSession = false; provisioningFetched = false
        PushTokens.unregisterAsync(appContext)
        GuardianNotify.cancelAll(appContext)
        Api.clearSession()
        AuthStore.clear(appContext)
        SessionStore.clear(appContext)
        DecoyStore.clear(appContext)
        CallNumberStore.clear(appContext)
        SecureStore.clearFile(appContext, "ra_secure_angels")
        SecureStore.clearFile(appContext, "ra_secure_notes")
        VoicePrint.clear(appContext)
        SettingsStore.setVoiceTrigger(appContext, false)
        Routines.clear(appContext)
        /**
         * A fresh UiState resets every other field to its default. The display settings are read
         * back from SettingsStore, which is not cleared here, so these preferences survive
         * sign-out.
         */
        _state.value = UiState(
            phase = Phase.SIGNED_OUT,
            discreetMode = SettingsStore.isDiscreet(appContext),
            withSms = SettingsStore.isSmsAlerts(appContext),
            requirePinToStop = SettingsStore.requirePinToStop(appContext),
            disguised = SettingsStore.isDisguise(appContext),
        )
        stopSessionService()
    }

    fun clearSessionsGateError() {
        if (_state.value.sessionsGateError != null) update { it.copy(sessionsGateError = null) }
    }

    /**
     * PIN vor der Session-Liste. Bei Erfolg sind sessions/angels befüllt,
     * bei falscher PIN bleibt der Gate-Screen.
     */
    fun openSessionsGate(pin: String) {
        // Without an API session, returns without any state change.
        if (!Api.hasSession()) return
        update { it.copy(sessionsGateLoading = true, sessionsGateError = null) }
        scope.launch {
            // The whole check, including the sessions fetch, runs inside Api.withReAuth.
            suspend fun body() {
                when (val u = Api.verifyPin(pin)) {
                    is Api.Res.Ok -> {
                        // A successful response with ok=false means the PIN was wrong, so the
                        // sessions list is not fetched.
                        if (!u.data.ok) update { it.copy(sessionsGateLoading = false, sessionsGateError = appContext.getString(R.string.error_wrong_pin)) }
                        else {
                            // If this call fails, data is null: sessions and angels become null
                            // and no error is shown.
                            val s = Api.mySessions()
                            update { it.copy(sessionsGateLoading = false, sessions = s.data?.items, angels = s.data?.angels, sosRelay = SessionStore.isSosRelay(appContext)) }
                        }
                    }
                    // 403 und 429 zeigt der Gate-Screen als sessionsGateError,
                    // alles andere gilt als Verbindungsproblem.
                    is Api.Res.Err ->
                        if (u.code == 403 || u.code == 429) update { it.copy(sessionsGateLoading = false, sessionsGateError = u.message.ifBlank { appContext.getString(R.string.error_wrong_pin) }) }
                        else { update { it.copy(sessionsGateLoading = false) }; connectionIssue(appContext.getString(R.string.error_connection) + " (" + u.code + ")") }
                    is Api.Res.Offline -> { update { it.copy(sessionsGateLoading = false) }; connectionIssue(appContext.getString(R.string.error_connection)) }
                }
            }
            Api.withReAuth(appContext) { body() }
        }
    }

    /** Aktualisiert die Sessions-Liste. */
    fun refreshMySessions() {
        if (!Api.hasSession()) return
        // Ladezustand ein, damit der Refresh-Spinner sichtbar läuft.
        update { it.copy(sessionsGateLoading = true) }
        scope.launch {
            // Every outcome clears the spinner. On error or offline, the previous list stays.
            Api.mySessions().onSuccessGuarded(appContext) { s ->
                update { it.copy(sessions = s.items, angels = s.angels, sosRelay = SessionStore.isSosRelay(appContext), sessionsGateLoading = false) }
            }.onErrorMsg { update { it.copy(sessionsGateLoading = false) } }
                .onOffline { update { it.copy(sessionsGateLoading = false) } }
        }
    }

    /** Gibt mit der PIN Entwarnung. */
    fun allClear(pin: String) {
        if (!Api.hasSession()) return
        update { it.copy(allClearLoading = true, allClearError = null) }
        scope.launch {
            // allClearDone becomes true only on Ok. An Err message is shown as returned, even if
            // it is blank.
            when (val r = Api.allClear(pin)) {
                is Api.Res.Ok -> update { it.copy(allClearLoading = false, allClearDone = true) }
                is Api.Res.Err -> update { it.copy(allClearLoading = false, allClearError = r.message) }
                is Api.Res.Offline -> update { it.copy(allClearLoading = false, allClearError = appContext.getString(R.string.error_connection)) }
            }
        }
    }

    /** Setzt den Entwarnungs-Zustand zurück. */
    fun clearAllClearState() {
        update { it.copy(allClearLoading = false, allClearError = null, allClearDone = false) }
    }

    /** Schließt den Sitzungen-Screen. */
    fun closeSessionsScreen() {
        // Angels and sosRelay are kept, and caretaker mode is switched off.
        update {
            it.copy(
                caretakerMode = false, sessionsGateError = null, sessions = null, sessionsGateLoading = false,
                allClearLoading = false, allClearError = null, allClearDone = false,
            )
        }
    }

    // ---------- Edge-case helpers ----------

    /** Persist the current session to disk. */
    private fun persistCurrentSession(phase: String, delivered: Boolean) {
        // Persists nothing unless both the id and the key are set.
        val sid = sessionId ?: return
        val k = sessionKey ?: return
        // nextSeq, the idempotency key and the deadline are saved with the key, so a restored
        // session can go on from the same counter.
        SessionStore.save(
            appContext, sid, k.b64, nextSeq.get(), _state.value.checkinDeadlineIso,
            phase, triggerIdemKey, delivered, _state.value.angels
        )
    }

    /** Tear down the active session state (in-memory + disk). */
    private fun resetSession() {
        // Only the pre-alert, trigger and check-in jobs are cancelled. SOS, decoy and OTP jobs,
        // decoyStream, pendingResume and the auth data are left as they are, unlike in
        // wipeEverythingLocal.
        preAlertJob?.cancel(); triggerJob?.cancel(); checkinJob?.cancel()
        // appContext may not be set yet. Disk clearing is then skipped, but the in-memory reset
        // still runs.
        if (::appContext.isInitialized) SessionStore.clear(appContext)
        sessionId = null; sessionKey = null; nextSeq.set(0)
        triggerIdemKey = null; checkinDeadlineMs = null
        update {
            it.copy(
                deliveredTags = emptyList(), loopStopReason = null, demoAutoTicks = 0,
                preAlertPending = false, preAlertSecondsLeft = 0, triggerError = null,
                sosActive = false, sosError = null,
                inboundCall = null,
                decoyScript = null, decoyError = null, decoyPlaying = false, liveCall = false,
            )
        }
    }

    private fun startSessionService(mode: String) {
        // startForegroundService obliges SessionService to call startForeground soon after it
        // starts, or Android stops the app.
        appContext.startForegroundService(Intent(appContext, SessionService::class.java).putExtra("mode", mode))
    }
    private fun stopSessionService() {
        appContext.stopService(Intent(appContext, SessionService::class.java))
    }

}
