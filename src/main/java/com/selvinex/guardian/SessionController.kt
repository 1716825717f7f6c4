package com.selvinex.guardian

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Session/decoy lifecycle engine. Drives the trigger state machine
 * ARMED → CHECKIN_GRACE → PRE_ALERT → ACTIVE → ENDED, plus the decoy session
 * started by the duress PIN.
 */
object SessionController {

    /** Stream state of a running decoy session. */
    private class DecoyStream(
        val sessionId: String,
        val key: Crypto.SessionKey,
        val nextSeq: AtomicInteger,
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var appContext: Context

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _clock = MutableStateFlow(System.currentTimeMillis())
    val clock: StateFlow<Long> = _clock.asStateFlow()

    @Volatile private var triggerIdemKey: String? = null
    @Volatile private var sessionId: String? = null
    @Volatile private var sessionKey: Crypto.SessionKey? = null
    private val nextSeq = AtomicInteger(0)

    @Volatile private var decoyStream: DecoyStream? = null
    private var preAlertJob: Job? = null
    private var checkinJob: Job? = null
    private var triggerJob: Job? = null
    private var sosJob: Job? = null
    private var decoyJob: Job? = null
    @Volatile private var checkinDeadlineMs: Long? = null
    @Volatile private var provisioningFetched: Boolean = false
    @Volatile private var smsSentForSession: Boolean = false

    private const val OTP_LENGTH = 6
    private const val OTP_CODE_LEN = OTP_LENGTH
    @Volatile private var pendingResume: DecoyStore.Saved? = null

    private const val OTP_RESEND_COOLDOWN_SEC = 30
    private var otpCooldownJob: Job? = null
    @Volatile private var lastGuardianHomeRefreshMs: Long = 0L

    private val GUARDIAN_HOME_REFRESH_MIN_GAP_MS = 2_000L
    private val PROPOSAL_MARK_RETRY_DELAY_MS = 1_500L

    /** Phases in which a live session is running. */
    private val ACTIVE_LIKE = setOf(Phase.ARMED, Phase.CHECKIN_GRACE, Phase.PRE_ALERT, Phase.ACTIVE)

    fun attach(ctx: Context) {
        // Only the first call takes effect; later calls, even with a different context, are
        // ignored.
        if (::appContext.isInitialized) return
        // The application context is kept rather than the caller's, so a long-lived object does
        // not hold an Activity.
        appContext = ctx.applicationContext
        Api.bindContext(appContext)
        Api.setOnSessionChanged { expiresAtMs ->
            update {
                it.copy(
                    sessionExpiresAtMs = expiresAtMs,
                )
            }
        }
        Api.setOnUnrecoverableAuth { forceRelogin() }
        update {
                    it.copy(
            discreetMode = SettingsStore.isDiscreet(appContext),
            disguiseIcon = SettingsStore.isDisguise(appContext),
            requirePinToStop = SettingsStore.requirePinToStop(appContext),
            smsAlerts = SettingsStore.isSmsAlerts(appContext),
            voiceTrigger = SettingsStore.isVoiceTrigger(appContext),
        )
        }
        // Only keep a saved decoy that hasn't expired yet; drop a stale one.
        val decoy = DecoyStore.load(appContext)
        if (decoy != null) {
            // Strict comparison: a decoy whose end time is exactly now is treated as expired and
            // cleared.
            if (System.currentTimeMillis() < decoy.decoyUntilMs) {
                pendingResume = decoy
            } else {
                DecoyStore.clear(appContext)
            }
        }
    }

    fun restoreOnLaunch() {
        // Does nothing until attach() has run.
        if (!::appContext.isInitialized) return
        refreshLocationServiceState()
        AuthStore.load(appContext)?.let { auth ->
            Api.restoreSession(auth.accessToken, auth.refreshToken, auth.expiresAtMs, auth.displayName, auth.userId)
            update {
                it.copy(
                    phase = Phase.IDLE,
                    greetingName = auth.displayName ?: it.greetingName,
                    )
            }
            ensureFreshSession()
            PushTokens.registerAsync(appContext)
        }
        val saved = SessionStore.load(appContext)
        // A saved session is resumed only while the API still holds a session; otherwise the
        // snapshot is cleared below.
        if (saved != null && Api.hasSession()) {
            // A restorable real session takes priority: any pending or stored decoy is discarded.
            pendingResume = null
            DecoyStore.clear(appContext)
            restoreSession(saved)
            return
        }
        // Invalid/stale real-session snapshot — drop it so we don't chase a dead session.
        if (saved != null) SessionStore.clear(appContext)
        // Resume a decoy that was still running when the app was killed.
        if (pendingResume != null) {
            resumeDecoyIfPending()
            return
        }
        // Signed in with no saved session: ask the server for an in-flight trigger.
        if (Api.hasSession()) queryRecovery()
    }

    fun ensureFreshSession() {
        if (!Api.hasSession()) return
        scope.launch {
            val before = Api.accessToken()
            Api.ensureSessionUsable()
            val after = Api.accessToken()
            // Push tokens are re-registered only when a refresh actually replaced the access
            // token; a null before or after means no change.
            if (before != null && after != null && before != after) {
                PushTokens.registerAsync(appContext)
            }
        }
    }

    private fun forceRelogin() {
        // During a live session or decoy the account is not torn down; the user is blocked with an
        // error instead.
        val liveSession = _state.value.decoyActive ||
            _state.value.phase in ACTIVE_LIKE
        if (liveSession) {
            update {
                it.copy(
                    error = appContext.getString(R.string.err_login_expired_live),
                    sessionExpiredBlocking = true,
                )
            }
        } else {
            tearDownAccount(appContext.getString(R.string.err_session_expired))
        }
    }

    // Debug helper: fire a real token refresh now and report the outcome.
    fun forceRefreshForTest() {
        update { it.copy(refreshTestMsg = appContext.getString(R.string.err_refresh_working)) }
        scope.launch {
            val before = Api.accessToken()
            val ok = Api.refreshNow()
            val after = Api.accessToken()
            // Reported as changed only when both tokens are non-null and differ.
            val changed = before != null && after != null && before != after
            val line = if (!ok) appContext.getString(R.string.err_refresh_rejected) else
                appContext.getString(
                    R.string.err_refresh_ok,
                    if (changed) appContext.getString(R.string.err_refresh_new_access) else appContext.getString(
                        R.string.err_refresh_same_access,
                    ),
                    appContext.getString(R.string.err_refresh_persisted),
                )
            update { it.copy(refreshTestMsg = line) }
        }
    }

    /** Restore a decoy that was active when the app was killed, for the remaining time (capped at five minutes). */
    fun resumeDecoyIfPending() {
        val d = pendingResume ?: return
        // Cleared before anything else so a second call returns at the guard above and the decoy
        // is resumed only once.
        pendingResume = null
        // Re-arm access-only auth; the real session/phase is never restored here.
        Api.setAccessOnly(d.accessToken)
        val remaining = d.decoyUntilMs
        // decoyUntilMs is an absolute time, so the stop time is min(saved end, now + 5 min). With
        // 10 minutes left the decoy stops after 5; with 2 minutes left it stops at the saved end.
        val capped = min(remaining, System.currentTimeMillis() + 300_000L)
        decoyStream = DecoyStream(d.sessionId, Crypto.importSessionKey(d.keyB64), AtomicInteger(d.nextSeq))
        // A decoy always presents phase ENDED, with decoyActive set, while its stream keeps
        // running.
        update { it.copy(phase = Phase.ENDED, decoyActive = true, greetingName = it.greetingName) }
        startSessionService("DECOY")
        scheduleDecoyStop(capped)
    }

    private fun restoreSession(s: SessionStore.Saved) {
        sessionId = s.sessionId
        sessionKey = Crypto.importSessionKey(s.keyB64)
        nextSeq.set(s.nextSeq)
        triggerIdemKey = s.triggerIdemKey
        checkinDeadlineMs = s.checkinDeadlineIso?.let { parseIsoMs(it) }
        // Any running decoy is ended before the real session's state is applied.
        endDecoyNow(repost = false)
        when (s.phase) {
            // ACTIVE: resume the live session service. No refresh here.
            "ACTIVE" -> {
                update {
                    it.copy(
                        phase = Phase.ACTIVE,
                        angels = s.angels,
                        deliveryConfirmed = s.deliveryConfirmed,
                        checkinDeadlineIso = s.checkinDeadlineIso,
                        contactsMode = false,
                    )
                }
                bumpClock()
                startSessionService("ACTIVE")
            }
            // Live but pre-dispatch: rebuild the display deadline + restart the client tick.
            "CHECKIN_GRACE" -> {
                update {
                    it.copy(
                        phase = Phase.CHECKIN_GRACE,
                        angels = s.angels,
                        deliveryConfirmed = false,
                        checkinDeadlineIso = s.checkinDeadlineIso,
                    )
                }
                bumpClock()
                // Only a saved ACTIVE phase starts the service in ACTIVE mode; grace restarts it
                // as ARMED.
                startSessionService("ARMED")
                startCheckinTick()
            }
            // Any other saved phase: default to ARMED + tick.
            else -> {
                update {
                    it.copy(
                        phase = Phase.ARMED,
                        angels = s.angels,
                        deliveryConfirmed = false,
                        checkinDeadlineIso = s.checkinDeadlineIso,
                    )
                }
                bumpClock()
                startSessionService("ARMED")
                startCheckinTick()
            }
        }
    }

    /**
     * Ask the server for an in-flight trigger for this account so signing in on another
     * device re-enters the correct live-session UI.
     */
    private fun queryRecovery() {
        if (!Api.hasSession()) return
        scope.launch {
            when (val r = Api.getAccountStatus()) {
                is Api.Result.Ok -> {
                    applyAccountStatus(r.data)
                }
                is Api.Result.Err -> update { it.copy(contactsMode = false) }
            }
        }
    }

    /**
     * Bring a foregrounded device up to the server's state: account-level status
     * first, then the current trigger's status if a session is known.
     */
    private fun resyncFromServer() {
        if (!Api.hasSession()) return
        scope.launch {
            when (val won = Api.getAccountStatus()) {
                is Api.Result.Ok -> applyAccountStatus(won.data)
                else -> Unit
            }
            val sid = sessionId
            // Without a known session id only the account-level status is applied.
            if (sid == null) return@launch
            when (val r = Api.getStatus(sid)) {
                is Api.Result.Ok -> {
                    val s = r.data
                    // A dispatch-locked trigger counts as in progress whatever its phase string.
                    val inTrigger = s.phase == "armed" || s.phase == "checkin_grace" ||
                        s.phase == "pre_alert" || s.phase == "active" || s.dispatch_locked
                    if (inTrigger) enterActivePhase(s, resuming = true)
                }
                else -> Unit
            }
        }
    }

    /**
     * The block gets the current state and its result replaces it.
     */
    private fun update(block: (UiState) -> UiState) { _state.value = block(_state.value) }
    private fun bumpClock() { _clock.value = System.currentTimeMillis() }

    fun clearError() = update { it.copy(error = null) }

    fun clearPinError() = update { it.copy(pinError = null) }

}
