package com.selvinex.guardian

import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlin.collections.emptyList
import kotlin.collections.plus
import kotlin.coroutines.coroutineContext
import kotlin.jvm.Volatile
import kotlin.math.min
import kotlin.text.Regex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Session/decoy lifecycle engine. Drives the trigger state machine
 * ARMED → CHECKIN_GRACE → PRE_ALERT → ACTIVE → ENDED, plus the decoy session
 * started by the duress PIN.
 */
object SessionController {

    /** Stream state of a running decoy session. */
    internal class DecoyStream(
        val sessionId: String,
        val key: Crypto.SessionKey,
        val nextSeq: AtomicInteger,
    )

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var appContext: Context

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _clock = MutableStateFlow(System.currentTimeMillis())
    val clock: StateFlow<Long> = _clock.asStateFlow()

    // One idempotency key per session; replays reuse it.
    @Volatile private var triggerIdemKey: String? = null
    // Live session state; sessionId/sessionKey are mirrored to SessionStore by persistCurrentSession.
    @Volatile private var sessionId: String? = null
    @Volatile private var sessionKey: Crypto.SessionKey? = null
    internal val nextSeq = AtomicInteger(0)

    // Session id, key and sequence counter of the post-action decoy stream while it runs.
    @Volatile private var decoyStream: DecoyStream? = null
    private var preAlertJob: Job? = null
    private var checkinJob: Job? = null
    // One pending trigger in flight at a time.
    private var triggerJob: Job? = null
    private var sosJob: Job? = null
    private var decoyJob: Job? = null
    /** Deadline of the running check-in, if any. */
    @Volatile internal var checkinDeadlineMs: Long? = null
    /** Whether provisioning has already been fetched. */
    @Volatile private var provisioningFetched: Boolean = false
    /** Whether the SMS alert was already sent for this session. */
    @Volatile private var smsSentForSession: Boolean = false

    private const val OTP_LENGTH = 6
    @Volatile private var pendingResume: DecoyStore.Saved? = null

    private const val OTP_RESEND_COOLDOWN_SEC = 30
    /** Non-null while an OTP cooldown runs. */
    internal var otpCooldownJob: Job? = null
    @Volatile private var lastGuardianHomeRefreshMs: Long = 0L

    private val GUARDIAN_HOME_REFRESH_MIN_GAP_MS = 2_000L
    internal val PROPOSAL_MARK_RETRY_DELAY_MS = 1_500L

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
        Api.onSessionChanged = { expiresAtMs ->
            update {
                it.copy(
                    sessionExpiryMs = expiresAtMs,
                )
            }
        }
        Api.onUnrecoverableAuth = { forceRelogin() }
        update {
                    it.copy(
            discreet = SettingsStore.isDiscreet(appContext),
            disguiseEnabled = SettingsStore.isDisguise(appContext),
            requirePinToStop = SettingsStore.requirePinToStop(appContext),
            smsAlertsEnabled = SettingsStore.isSmsAlerts(appContext),
            voiceTriggerEnabled = SettingsStore.isVoiceTrigger(appContext),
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
            val before = Api.currentAccessToken()
            ensureFreshSessionAction()
            val after = Api.currentAccessToken()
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
                )
            }
        } else {
            tearDownAccount(appContext.getString(R.string.err_session_expired))
        }
    }

    // Debug helper: fire a real token refresh now and report the outcome.
    fun forceRefreshForTest() {
        update { it.copy(debugRefreshNote = appContext.getString(R.string.err_refresh_working)) }
        scope.launch { forceRefreshForTestAction() }
    }

    /** Restore a decoy that was active when the app was killed, for the remaining time (capped at five minutes). */
    fun resumeDecoyIfPending() {
        val d = pendingResume ?: return
        // Cleared before anything else so a second call returns at the guard above and the decoy
        // is resumed only once.
        pendingResume = null
        // Re-arm access-only auth; the real session/phase is never restored here.
        Api.setAccessOnly(d.accessToken)
        // decoyUntilMs is an absolute time, so the stop time is min(saved end, now + 5 min). With
        // 10 minutes left the decoy stops after 5; with 2 minutes left it stops at the saved end.
        val capped = min(d.decoyUntilMs, System.currentTimeMillis() + 300_000L)
        decoyStream = DecoyStream(d.sessionId, Crypto.importSessionKey(d.keyB64), AtomicInteger(d.nextSeq))
        // A decoy always presents phase ENDED, with decoyActive set, while its stream keeps
        // running.
        update { it.copy(phase = Phase.ENDED, decoyActive = true) }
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
    internal fun queryRecovery() {
        if (!Api.hasSession()) return
        scope.launch {
            queryRecoveryAction()
        }
    }

    /**
     * Bring a foregrounded device up to the server's state: account-level status
     * first, then the current trigger's status if a session is known.
     */
    internal fun resyncFromServer() {
        if (!Api.hasSession()) return
        scope.launch {
            resyncFromServerAction()
        }
    }

    /**
     * The block gets the current state and its result replaces it, atomically: jobs on several
     * threads (the guardian home loads in parallel) never lose each other's changes.
     */
    internal fun update(block: (UiState) -> UiState) { _state.update(block) }
    internal fun bumpClock() { _clock.value = System.currentTimeMillis() }

    fun clearError() = update { it.copy(error = null) }

    fun clearPinError() = update { it.copy(pinError = null) }

    fun clearPinSetup() {
        update { it.copy(pinSetupBusy = false) }
    }

    fun loadPinState() {
        if (!Api.hasSession()) return
        scope.launch {
            loadPinStateAction()
        }
    }

    fun loadProvisioning() {
        if (!Api.hasSession()) return
        if (provisioningFetched) return
        // The flag is set before the fetch starts, so repeated calls during one foreground stay
        // single-shot even while the request is still in flight.
        provisioningFetched = true
        scope.launch {
            loadProvisioningAction()
        }
    }

    fun onAppForeground() {
        // Clearing the flag makes each return to the foreground fetch provisioning again.
        provisioningFetched = false
        loadProvisioning()
    }

    fun isDecoyActive(): Boolean = _state.value.decoyActive

    fun wantsServiceAlive(): Boolean {
        // A running decoy keeps the service alive even with no session or armed phase.
        if (_state.value.decoyActive) return true
        return sessionId != null && _state.value.phase in ACTIVE_LIKE
    }

    /**
     * ACTIVE alone is not enough: streaming counts only after delivery is confirmed and outside a
     * read-only recovered session.
     */
    fun isActiveStreaming(): Boolean =
        _state.value.decoyActive ||
            (_state.value.phase == Phase.ACTIVE && _state.value.deliveryConfirmed && !_state.value.recoveredReadOnly)

    fun onKeepAliveDegraded() {
        update { it.copy(keepAliveDegraded = true) }
    }

    fun onPermissionsResult() {
        refreshLocationServiceState()
        when (_state.value.phase) {
            Phase.ARMED, Phase.CHECKIN_GRACE -> if (sessionId != null) {
                // A new permission grant may let the keep-alive work again, so the degraded flag
                // is cleared before restarting.
                update { it.copy(keepAliveDegraded = false) }
                startSessionService("ARMED")
            }
            // A read-only recovered session is skipped here; postServiceForCurrentState runs it as
            // ARMED instead.
            Phase.ACTIVE -> if (sessionId != null && !_state.value.recoveredReadOnly) {
                startSessionService("ACTIVE")
            }
            else -> {}
        }
    }

    /** Service mode for the current state; a read-only recovered ACTIVE session runs as ARMED. */
    private fun currentServiceMode(): String? {
        val s = _state.value
        return when {
            // Phase checks come first, so DECOY is chosen only when no armed or active phase needs
            // the service.
            s.phase == Phase.ARMED || s.phase == Phase.CHECKIN_GRACE ||
                (s.phase == Phase.ACTIVE && s.recoveredReadOnly) -> "ARMED"
            s.phase == Phase.ACTIVE -> "ACTIVE"
            decoyStream != null -> "DECOY"
            else -> null
        }
    }

    internal fun postServiceForCurrentState() {
        val mode = currentServiceMode()
        if (mode == null) {
            stopSessionService()
        } else {
            startSessionService(mode)
        }
    }

    internal fun endDecoyNow(repost: Boolean = true) {
        decoyJob?.cancel()
        decoyStream = null
        if (::appContext.isInitialized) {
            DecoyStore.clear(appContext)
        }
        if (_state.value.decoyActive) {
            update { it.copy(decoyActive = false) }
        }
        // Callers pass false to drop the decoy without restarting or stopping the service.
        if (repost) {
            postServiceForCurrentState()
        }
    }

    fun setSmsAlerts(on: Boolean) {
        if (!::appContext.isInitialized) return
        SettingsStore.setSmsAlerts(appContext, on)
        update { it.copy(smsAlertsEnabled = on, smsNote = null) }
    }

    fun onSmsPermissionResult(granted: Boolean, blocked: Boolean = false) {
        if (granted) {
            update { it.copy(smsAlertsEnabled = true, smsBlocked = false) }
            setSmsAlerts(true)
        } else {
            update {
                it.copy(
                    smsNote = if (blocked) null else appContext.getString(R.string.err_sms_permission_needed),
                    smsAlertsEnabled = false,
                    smsBlocked = blocked,
                )
            }
        }
    }

    fun clearSmsBlockedIfGranted() {
        if (::appContext.isInitialized && _state.value.smsBlocked) {
            if (AlertSms.hasPermission(appContext)) {
                update { it.copy(smsBlocked = false) }
            }
        }
    }

    /** Sends the alert SMS at most once per session, only to angels with a stored phone number. */
    private fun maybeSendAlertSms() {
        if (!::appContext.isInitialized) return
        if (smsSentForSession) return
        // The flag is set before the settings and permission checks, so a session that skips
        // sending here never retries.
        smsSentForSession = true
        val angels = _state.value.angels
        val guardian = _state.value.greetingName
        // Angels without a stored phone number are dropped from the send list.
        val withPhone = angels.mapNotNull { ui ->
            AngelContactStore.getPhone(appContext, ui.angelId)?.let { phone -> ui to phone }
        }
        if (!SettingsStore.isSmsAlerts(appContext)) {
            if (BuildConfig.DEBUG) {
                update {
                    // Debug builds only report how many angels would be texted; nothing is sent.
                    it.copy(smsNote = appContext.getString(R.string.err_sms_debug_preview, withPhone.size))
                }
            }
            return
        }
        if (!AlertSms.hasPermission(appContext)) {
            update { it.copy(smsNote = appContext.getString(R.string.err_sms_permission_missing)) }
            return
        }
        scope.launch {
            maybeSendAlertSms(withPhone, guardian)
        }
    }

    fun openMyAngels() {
        if (!Api.hasSession()) return
        update {
            it.copy(
                myAngelsBusy = true,
                myAngelsError = null,
            )
        }
        loadCallNumber()
        loadAngels()
        loadGuardianships()
    }

    fun loadAngels() {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        update { it.copy(myAngelsBusy = true) }
        scope.launch {
            loadAngelsAction()
        }
    }

    fun addAngel(name: String) {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        // Only one angel add, resend or remove runs at a time.
        if (_state.value.angelActionBusy) return
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            update { it.copy(myAngelsError = appContext.getString(R.string.err_angel_name_required)) }
            return
        }
        update {
            it.copy(
                myAngelsError = null,
                angelActionBusy = true,
            )
        }
        scope.launch {
            addAngelAction(trimmed)
        }
    }

    fun resendInvite(angelId: String) {
        if (!Api.hasSession()) return
        if (_state.value.angelActionBusy) return
        // If the angel is not in the loaded list, the invite is resent with an empty name.
        val name = _state.value.myAngels?.firstOrNull { it.angelId == angelId }?.displayName ?: ""
        update {
            it.copy(
                myAngelsError = null,
                angelActionBusy = true,
            )
        }
        scope.launch {
            resendInvite(angelId, name)
        }
    }

    fun removeAngel(angelId: String) {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        if (_state.value.angelActionBusy) return
        update { it.copy(myAngelsError = null, angelActionBusy = true) }
        scope.launch {
            removeAngelAction(angelId)
        }
    }

    // ── Guardian mode ─────────────────────────────────────────────

    /**
     * The initialization check must stay before SettingsStore.isDisguise, because && stops early
     * and reading appContext before it is set would throw.
     */
    private fun guardianAllowed(): Boolean =
        Api.hasSession() && ::appContext.isInitialized && !SettingsStore.isDisguise(appContext)

    fun refreshGuardianHome() {
        if (!guardianAllowed()) return
        val now = System.currentTimeMillis()
        // Calls that come within GUARDIAN_HOME_REFRESH_MIN_GAP_MS of the last accepted call return
        // without fetching. clearGuardianState resets the mark to 0 so the next call always
        // fetches.
        if (now - lastGuardianHomeRefreshMs < GUARDIAN_HOME_REFRESH_MIN_GAP_MS) return
        // The mark is set before the fetch is launched, so a fetch that fails still uses up the
        // gap.
        lastGuardianHomeRefreshMs = now
        scope.launch {
            // Failures are dropped here on purpose: each load keeps its previous rows.
            refreshGuardianProposals()
            refreshGuardianHomeLists()
        }
    }

    fun loadGuardianships() {
        if (!guardianAllowed()) return
        scope.launch {
            loadGuardianHomeAngels()
        }
    }

    /** Invite an angel. Pass either [password] or a 6-digit [otpCode]. */
    fun guardianInvite(
        angelId: String,
        email: String,
        password: String?,
        otpCode: String? = null,
    ) {
        if (!guardianAllowed()) return
        // While another guardian action is running, the call is ignored. Every outcome below sets
        // guardianBusy back to false.
        if (_state.value.guardianBusy) return
        val addr = email.trim()
        if (addr.isBlank() || !addr.contains('@')) {
            update { it.copy(guardianError = appContext.getString(R.string.err_guardian_email)) }
            return
        }
        // The mode is picked by whether otpCode is present, not by its content. In code mode the
        // password is never sent.
        val codeMode = otpCode != null
        // Only the length is checked here. An empty code has length 0 and is rejected.
        if (otpCode != null && otpCode.length != OTP_LENGTH) {
            update { it.copy(guardianError = appContext.getString(R.string.err_guardian_code_required)) }
            return
        }
        if (!codeMode && password.isNullOrBlank()) {
            update { it.copy(guardianError = appContext.getString(R.string.err_guardian_password_required)) }
            return
        }
        update {
            it.copy(
                guardianBusy = true,
                guardianError = null,
                guardianNote = null,
                guardianInviteDone = false,
                guardianCodeNote = null,
            )
        }
        scope.launch {
            guardianInvite(codeMode, angelId, addr, otpCode.orEmpty(), password.orEmpty())
        }
    }

    /** Request a one-time verification code for the signed-in account's email. */
    fun requestGuardianCode() {
        if (!guardianAllowed()) return
        if (_state.value.guardianBusy) return
        val addr = Api.currentEmail()
        if (addr == null) {
            update {
                it.copy(guardianError = appContext.getString(R.string.err_delete_no_email))
            }
            return
        }
        update {
            it.copy(guardianBusy = true, guardianError = null, guardianCodeNote = null)
        }
        scope.launch {
            requestGuardianCode(addr)
        }
    }

    fun guardianRevoke(guardianshipId: String) {
        if (!guardianAllowed()) return
        if (_state.value.guardianBusy) return
        update { it.copy(guardianBusy = true, guardianError = null, guardianNote = null) }
        scope.launch {
            guardianRevokeAction(guardianshipId)
        }
    }

    fun acceptGuardianInvite(guardianshipId: String) {
        if (!guardianAllowed()) return
        if (_state.value.guardianBusy) return
        update { it.copy(guardianBusy = true, guardianError = null, guardianNote = null) }
        scope.launch {
            acceptGuardianInviteAction(guardianshipId)
        }
    }

    /** Hide an incoming invite card locally; no server round-trip. */
    fun dismissGuardianInvite(guardianshipId: String) {
        update {
            // A Set ignores repeated ids. The set is emptied only by clearGuardianState.
            it.copy(guardianInvitesDismissed = it.guardianInvitesDismissed + guardianshipId)
        }
    }

    /** Open the guarded area for the focused angel. */
    fun openGuarded() {
        if (!guardianAllowed()) return
        update {
            it.copy(
                guardianError = null,
                guardianNote = null,
                guardedBusy = true,
                proposeError = null,
                proposeDone = null,
            )
        }
        scope.launch {
            openGuardedAction()
        }
    }

    /** Propose a check-in slot on the focused angel's alarm set. */
    fun propose(
        guardianshipId: String,
        protectedName: String,
        label: String?,
        startIso: String,
        deadlineIso: String,
    ) {
        if (!guardianAllowed()) return
        // proposeBusy is separate from guardianBusy, so a proposal can run while a guardian action
        // is in flight.
        if (_state.value.proposeBusy) return
        update {
            it.copy(proposeBusy = true, proposeError = null, proposeDone = null)
        }
        scope.launch {
            proposeAction(guardianshipId, label, startIso, deadlineIso, protectedName)
        }
    }

    /** Clear the guardian error, notes and invite-done flag. */
    fun clearGuardianFeedback() {
        val s = _state.value
        // The update is skipped when there is nothing to clear.
        if (s.guardianError != null || s.guardianNote != null || s.guardianCodeNote != null || s.guardianInviteDone) {
            update {
                it.copy(
                    guardianError = null,
                    guardianNote = null,
                    guardianCodeNote = null,
                    guardianInviteDone = false,
                )
            }
        }
    }

    /** Clear the propose card's local feedback. */
    fun clearProposeFeedback() {
        if (_state.value.proposeError != null || _state.value.proposeDone != null) {
            update { it.copy(proposeError = null, proposeDone = null) }
        }
    }

    /** Reset all guardian-related state and the home refresh throttle. */
    internal fun clearGuardianState() {
        update {
            it.copy(
                guardianInvites = emptyList(),
                guardianInvitesDismissed = emptySet(),
                guardianships = null,
                proposals = emptyList(),
                guardianBusy = false,
                guardianError = null,
                guardianNote = null,
                guardianInviteDone = false,
                guardianCodeNote = null,
                guardedBusy = false,
                proposeBusy = false,
                proposeError = null,
                proposeDone = null,
            )
        }
        lastGuardianHomeRefreshMs = 0L
    }

    // ── Invite deep link ──────────────────────────────────────────

    fun clearPendingInvite() {
        // The update is skipped when nothing is pending.
        if (_state.value.pendingInviteUrl != null ||
            _state.value.pendingInviteName != null
        ) {
            update {
                it.copy(pendingInviteUrl = null, pendingInviteName = null)
            }
        }
    }

    // ── My Angels ────────────────────────────────────────────────

    /** Clear the My Angels error, if any. */
    fun clearAngelsError() {
        if (_state.value.myAngelsError != null) {
            update { it.copy(myAngelsError = null) }
        }
    }

    internal fun angelError(e: ApiException, fallback: String): String =
        if (e.code == Api.OFFLINE_CODE || e.status == 0) {
            appContext.getString(R.string.err_offline)
        } else if (e.message.isNotBlank() && e.code != "internal") {
            e.message
        } else {
            fallback
        }

    /** Save an angel's phone number after normalizing and validating it. */
    fun attachAngelPhone(angelId: String, phone: String) {
        // Before appContext is set this does nothing and shows no error.
        if (!::appContext.isInitialized) return
        val normalized = AlertSms.normalizePhone(phone)
        // The normalized number must be an optional leading "+" and 7 to 15 digits. For example,
        // "+4915112345678" (13 digits) passes and "12345" fails.
        if (normalized.isBlank() || !normalized.matches(Regex("^\\+?[0-9]{7,15}$"))) {
            update {
                it.copy(myAngelsError = appContext.getString(R.string.err_angel_phone_unusable))
            }
            return
        }
        AngelContactStore.setPhone(appContext, angelId, normalized)
        // Reload so that the list shows the saved number.
        loadAngels()
    }

    /** Remove an angel's saved phone number. */
    fun removeAngelPhone(angelId: String) {
        if (!::appContext.isInitialized) return
        AngelContactStore.removePhone(appContext, angelId)
        loadAngels()
    }

    fun closeMyAngels() {
        // Closing also drops any pending invite link and the guardian feedback, so neither shows
        // when the screen opens again.
        update {
            it.copy(
                myAngels = null,
                myAngelsBusy = false,
                myAngelsError = null,
                pendingInviteUrl = null,
                pendingInviteName = null,
                guardianError = null,
                guardianNote = null,
                guardianInviteDone = false,
                guardianCodeNote = null,
            )
        }
    }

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
                greetingName = trimmed,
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
                disguiseEnabled = SettingsStore.isDisguise(appContext),
                voiceTriggerEnabled = SettingsStore.isVoiceTrigger(appContext)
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
        update { it.copy(voiceTriggerEnabled = on, voiceHits = 0, voiceUnavailable = null) }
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
        scope.launch { setCallNumberAction(clearing, typed) }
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
        update { it.copy(busy = true, error = null, otpNote = null) }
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
        if (e.isBlank() || clean.length != OTP_LENGTH || _state.value.busy) return
        update { it.copy(busy = true, error = null, otpNote = null) }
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
                error = null,
                otpSent = false,
                otpResendSecondsLeft = 0,
                otpNote = null
            )
        }
    }

    internal fun onOtpSent(email: String) {
        update {
            it.copy(
                busy = false,
                error = null,
                otpSent = true,
                otpEmail = email,
                otpNote = appContext.getString(R.string.err_code_sent_note)
            )
        }
        startOtpCooldown()
    }

    private fun startOtpCooldown() {
        // Cancels any running timer first so two jobs never count down the same field.
        otpCooldownJob?.cancel()
        update { it.copy(otpResendSecondsLeft = OTP_RESEND_COOLDOWN_SEC) }
        otpCooldownJob = scope.launch {
            runOtpCooldown()
        }
    }

    // Errors meaning the server won't say whether this address may sign in
    // (OTP or sign-up disabled).
    internal fun isEnumerationSilence(e: ApiException): Boolean {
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

    // ─────────────────────────────────────────────────────────────────────
    // Auth
    // ─────────────────────────────────────────────────────────────────────

    /** User-facing text for a failed OTP send. */
    internal fun otpSendError(e: ApiException): String = when {
        // Status 0 is read as "no response", so it gets the same offline text as the explicit
        // client_offline code.
        e.code == Api.OFFLINE_CODE || e.status == 0 -> appContext.getString(R.string.err_offline)
        e.status == 429 -> appContext.getString(R.string.err_code_too_many_requests)
        else -> appContext.getString(R.string.err_code_send)
    }

    /** User-facing text for a failed OTP check. */
    internal fun otpVerifyError(e: ApiException): String = when {
        e.code == Api.OFFLINE_CODE || e.status == 0 -> appContext.getString(R.string.err_offline)
        e.status == 429 -> appContext.getString(R.string.err_code_too_many_tries)
        else -> appContext.getString(R.string.err_code_wrong)
    }

    fun signIn(email: String, password: String) {
        // Busy is set before the launch so the UI shows progress before the network call starts.
        update { it.copy(busy = true, error = null) }
        scope.launch {
            signInAction(email, password)
        }
    }

    fun signOut() {
        // Dispose the live decoy first.
        endDecoyNow(repost = false)
        tearDownAccount(error = null)
    }

    /**
     * The one account-teardown sequence. [error] null = a clean, deliberate sign-out;
     * non-null = the message shown on the signed-out screen.
     */
    internal fun tearDownAccount(error: String?) {
        // Drop the push identity before the session credential goes away.
        PushTokens.unregisterAsync(appContext)
        // Dismiss live notifications: a signed-out process must not show stale alarms.
        GuardianNotify.cancelAll(appContext)
        Api.clearSession()
        AuthStore.clear(appContext)
        resetSession()
        closeSessionsScreen()
        closeMyAngels()
        clearGuardianState()
        otpCooldownJob?.cancel(); otpCooldownJob = null
        // A later sign-in in the same process must fetch provisioning afresh.
        provisioningFetched = false
        update {
            it.copy(
                phase = Phase.SIGNED_OUT,
                error = error,
                otpNote = null,
                otpSent = false,
                otpResendSecondsLeft = 0,
                lastFixEpochMs = null,
            )
        }
        // No foreground service outlives the account.
        stopSessionService()
    }

    // ─────────────────────────────────────────────────────────────────────
    // Arm
    // ─────────────────────────────────────────────────────────────────────

    fun arm(
        checkinDeadlineIso: String?,
        proposal: ArmProposal? = null,
    ) {
        // Without an auth session this is a silent no-op, and busy is never set.
        if (!Api.hasSession()) return
        update { it.copy(busy = true, error = null) }
        scope.launch { armFlow(checkinDeadlineIso, proposal) }
    }

    internal suspend fun performArm(checkinDeadlineIso: String?): Boolean {
        return try {
            // The new id is made before the call, but the key is made only after it succeeds. A
            // failed arm leaves any decoy and the previous session fields untouched.
            val newId = UUID.randomUUID().toString()
            val res = Api.arm(newId, checkinDeadlineIso)
            val key = Crypto.generateSessionKey()
            // A real session replaces any running decoy.
            endDecoyNow(repost = false)
            sessionKey = key
            sessionId = res.sessionId
            // Sequence numbers and the trigger idempotency key belong to one session, so both
            // restart here.
            nextSeq.set(0)
            triggerIdemKey = null
            // With no deadline from the server this stays null, and startCheckinTick then starts
            // nothing.
            checkinDeadlineMs = res.checkinDeadline?.let { parseIsoMs(it) }

            // Each share link carries the session key.
            val angelsUi = res.angels.map { a ->
                AngelUi(a.angelId, a.displayName, a.shareUrl + "&k=" + key.b64, a.notifiable)
            }
            // This lets the SMS step run once again for the new session.
            smsSentForSession = false
            update {
                it.copy(
                    phase = Phase.ARMED,
                    busy = false,
                    angels = angelsUi,
                    deliveryConfirmed = false,
                    pointsSent = 0,
                    systemHealthy = res.checkinCronOk && res.purgeOk,
                    checkinDeadlineIso = res.checkinDeadline,
                    recoveredReadOnly = false,
                    endedAtIso = null,
                )
            }
            bumpClock()
            // The session is persisted before the service starts, so a process death after this
            // point still finds it recorded.
            persistCurrentSession("ARMED", delivered = false)
            startSessionService("ARMED")
            refreshLocationServiceState()
            startCheckinTick()
            true
        } catch (e: ApiException) {
            val msg = if (e.code == "invalid_state")
                appContext.getString(R.string.err_session_already_running) else e.message
            update { it.copy(busy = false, error = msg) }
            false
        } catch (e: Exception) {
            update { it.copy(busy = false, error = appContext.getString(R.string.err_arm)) }
            false
        }
    }

    /** Ends the current session. */
    fun disarm(pin: String? = null) {
        if (!Api.hasSession()) return
        // With no known session id there is nothing to end, so busy is left unset.
        val sid = sessionId ?: return
        update { it.copy(busy = true, error = null, pinError = null) }
        // The tick is cancelled before the end request, so it cannot fire while disarm runs.
        checkinJob?.cancel()
        scope.launch { disarmAction(sid, pin) }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Settings
    // ─────────────────────────────────────────────────────────────────────

    /** Settings toggle, no backend. ON = stopping a live session asks for the PIN too. */
    fun setRequirePinToStop(on: Boolean) {
        // Called before appContext is set, the toggle is dropped rather than throwing.
        if (!::appContext.isInitialized) return
        SettingsStore.setRequirePinToStop(appContext, on)
        update { it.copy(requirePinToStop = on) }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Process-death recovery
    // ─────────────────────────────────────────────────────────────────────

    /** Resumes a session found live after a restart. ACTIVE_SESSION → live map. */
    fun recoveryResume(live: Api.LiveSession) {
        sessionId = live.sessionId
        checkinDeadlineMs = live.checkinDeadlineIso?.let { parseIsoMs(it) }
        // sessionKey lives only in memory and is null after a restart. The key then has to be
        // uploaded again, and the service runs in ARMED mode even for an active session.
        val keyKnown = sessionKey != null
        // An active session gets no check-in tick; only the grace and armed branches start one.
        if (live.state == "ACTIVE_SESSION") {
            update { it.copy(phase = Phase.ACTIVE, deliveryConfirmed = true,
                checkinDeadlineIso = live.checkinDeadlineIso,
                recoveredReadOnly = !keyKnown) }
            startSessionService(if (keyKnown) "ACTIVE" else "ARMED")
        } else if (live.state == "CHECKIN_GRACE") {
            update { it.copy(phase = Phase.CHECKIN_GRACE,
                checkinDeadlineIso = live.checkinDeadlineIso,
                recoveredReadOnly = !keyKnown) }
            startSessionService("ARMED")
            startCheckinTick()
        } else {
            // Any other state: resume armed monitoring.
            update { it.copy(phase = Phase.ARMED,
                checkinDeadlineIso = live.checkinDeadlineIso,
                recoveredReadOnly = !keyKnown) }
            startSessionService("ARMED")
            startCheckinTick()
        }
    }

    /** Ends a session that was found armed after a restart. */
    fun recoveryEndArmed(live: Api.LiveSession) {
        if (!Api.hasSession()) return
        // Show progress while the end request runs.
        update { it.copy(busy = true, error = null) }
        scope.launch { recoveryEndArmedFlow(live) }
    }

    internal fun startCheckinTick() {
        // Cancelling first means at most one tick runs. It also means a null deadline still stops
        // the old tick.
        checkinJob?.cancel()
        if (checkinDeadlineMs == null) return
        checkinJob = scope.launch { checkinTickLoop() }
    }

    internal fun tickCheckin() {
        val deadline = checkinDeadlineMs ?: return
        // The grace window is 60s past the deadline; a deadline of 1_000_000 gives a grace end of
        // 1_060_000.
        val graceEnd = deadline + 60_000L
        val now = System.currentTimeMillis()
        when (_state.value.phase) {
            Phase.ARMED -> {
                if (now >= deadline) {
                    update { it.copy(phase = Phase.CHECKIN_GRACE) }
                    persistCurrentSession("CHECKIN_GRACE", false)
                    val sid = sessionId
                    // The local phase change and persistence happen even without a network
                    // session; only the server notification is skipped.
                    if (sid != null && Api.hasSession()) {
                        scope.launch { tickCheckin(sid) }
                    }
                }
            }
            Phase.CHECKIN_GRACE -> {
                // Runs on every tick once the grace window has passed, for as long as the phase
                // stays CHECKIN_GRACE.
                if (now >= graceEnd) {
                    // Missed BOTH the timer and the grace window → SOS.
                    fireTrigger("checkin")
                }
            }
            else -> {}
        }
    }

    /** Extend the check-in by one minute. */
    fun respondCheckinExtend() {
        if (!Api.hasSession()) return
        val sid = sessionId ?: return
        // The new deadline is one minute from now, not one minute past the old deadline.
        val iso = isoFromMs(System.currentTimeMillis() + 60_000L)
        update { it.copy(busy = true, error = null) }
        scope.launch {
            respondCheckinExtend(sid, iso)
        }
    }

    /** Disarm from the check-in card. */
    fun respondCheckinDisarm() = disarm()

    /** Sends the alert right away from the ARMED or CHECKIN_GRACE phase. */
    fun sendAlertNow() {
        val p = _state.value.phase
        if (p == Phase.CHECKIN_GRACE || p == Phase.ARMED) {
            fireTrigger("manual")
        }
    }

    internal fun parseIsoMs(iso: String): Long? = TimeFmt.parseIsoMs(iso)

    private fun isoFromMs(ms: Long): String = TimeFmt.isoFromMs(ms)

    /**
     * Begin the pre-alert countdown (only from ARMED). The launched job handles
     * what happens when the countdown runs out.
     */
    fun startPreAlert(triggerType: String = "manual") {
        // The pre-alert is only entered from ARMED; a running countdown job is cancelled before a
        // new one starts.
        if (_state.value.phase != Phase.ARMED) return
        preAlertJob?.cancel()
        Haptics.preAlert(appContext)
        update { it.copy(phase = Phase.PRE_ALERT, error = null, preAlertSecondsLeft = 10) }
        preAlertJob = scope.launch {
            startPreAlertJob(triggerType)
        }
    }

    /** Forwards a voice detection count from [VoiceListener]. Fire-and-forget. */
    fun onVoiceDetection(count: Int) {
        scope.launch {
            onVoiceDetectionJob(count)
        }
    }

    /** The voice detector reached its trigger threshold. Fire-and-forget. */
    fun onVoiceTriggered() {
        scope.launch {
            onVoiceTriggeredJob()
        }
    }

    /** [VoiceListener] could not start; records the reason. Fire-and-forget. */
    fun onVoiceUnavailable(reason: VoiceListener.Reason) {
        scope.launch {
            onVoiceUnavailableJob(reason)
        }
    }

    /** The banner was dismissed — clear the reason from the UI state. */
    fun clearVoiceUnavailable() {
        if (_state.value.voiceUnavailable != null) {
            update { it.copy(voiceUnavailable = null) }
        }
    }

    /** User cancelled during the pre-alert window → back to ARMED, no trigger. */
    fun cancelPreAlert() {
        if (_state.value.phase != Phase.PRE_ALERT) return
        preAlertJob?.cancel()
        update { it.copy(phase = Phase.ARMED, preAlertSecondsLeft = 0) }
        // The check-in tick resumes only when a check-in deadline is set.
        if (checkinDeadlineMs != null) startCheckinTick()
    }

    private fun confirmTriggered(angelsAlerted: Int?) {
        update {
            it.copy(
                angelsAlerted = angelsAlerted ?: it.angelsAlerted,
                deliveryConfirmed = true,
                streamError = false,
            )
        }
        // A confirmed trigger ends the decoy.
        endDecoyNow(repost = false)
        persistCurrentSession("ACTIVE", true)
        startSessionService("ACTIVE")
        // Also send the group an SMS once the trigger is confirmed.
        maybeSendAlertSms()
    }

    internal fun fireTrigger(triggerType: String) {
        if (!Api.hasSession()) return // nunca dispares sin sesión de red
        val sid = sessionId ?: return
        // A new trigger replaces any one in flight rather than running beside it.
        triggerJob?.cancel()
        triggerJob = scope.launch {
            fireTriggerAction(sid, triggerType)
        }
    }

    /**
     * Shared trigger sender. `maxAttempts == null` retries for as long as the job is
     * active, with backoff; the idempotency key (per session, minted once) makes
     * replays safe. `maxAttempts == n` caps the attempts. An `invalid_state` answer
     * stops it after reconciling with the server.
     * Returns true if the trigger was confirmed or reconciled.
     */
    internal suspend fun runTriggerLoop(
        sid: String,
        triggerType: String,
        maxAttempts: Int?,
    ): Boolean {
        // Minted only when absent, so a cancelled and relaunched trigger for the same session
        // sends the same key and the server can treat it as a replay.
        if (triggerIdemKey == null) triggerIdemKey = UUID.randomUUID().toString()
        val idem = triggerIdemKey ?: return false
        // The phase is ACTIVE while the trigger is being sent.
        update { it.copy(phase = Phase.ACTIVE, deliveryConfirmed = false, streamError = false) }
        refreshLocationServiceState()
        var attempt = 0
        // Cancelling the job, for example when fireTrigger replaces it, ends the loop and the
        // function returns false.
        while (coroutineContext.isActive) {
            try {
                val res = Api.triggerSession(sid, triggerType, idem)
                confirmTriggered(res.angelsAlerted)
                return true
            } catch (e: ApiException) {
                if (e.code == "invalid_state") {
                    // Do NOT blindly assume the trigger began: reconcile against the
                    // server's live session record first.
                    resolveTriggerInvalidState(sid)
                    return true
                }
                attempt++
                // After two failed attempts that never reached the server,
                // also send the SMS alert.
                if (attempt >= 2 && (e.status == 0 || e.code == Api.OFFLINE_CODE)) {
                    maybeSendAlertSms()
                }
                update { it.copy(streamError = true) }
                // The cap is checked before the delay, so the last failed attempt returns at once
                // without a wasted backoff.
                if (maxAttempts != null && attempt >= maxAttempts) return false
                // Exponential backoff capped at 15s.
                val backoff = if (maxAttempts != null) 1000L else minOf(1000L * (1L shl minOf(attempt, 4)), 15_000L)
                delay(backoff)
            } catch (e: Exception) {
                attempt++
                update { it.copy(streamError = true) }
                if (maxAttempts != null && attempt >= maxAttempts) return false
                delay(1_000)
            }
        }
        return false
    }

    /** Reconciliation after a trigger POST answered `invalid_state`: read the
     *  server's live session record and adopt it instead of trusting the
     *  local phase. Only ACTIVE_SESSION for this session confirms a begun
     *  trigger. */
    private suspend fun resolveTriggerInvalidState(sid: String) {
        // If the live record can't be read, a full resync stands in for reconciliation.
        val live = try {
            Api.fetchLiveSession()
        } catch (_: Exception) {
            // Can't resolve right now — resync instead.
            resyncFromServer()
            return
        }
        // Adopt the server's record: an active session for this id confirms the trigger, any other
        // state for this id is resumed, and anything else resets locally.
        if (live != null && live.sessionId == sid && live.state == "ACTIVE_SESSION") {
            confirmTriggered(null)
        } else if (live != null && live.sessionId == sid) {
            recoveryResume(live)
        } else {
            // No matching session on the server: adopt the truth and go idle.
            resetSession()
            update { it.copy(phase = Phase.IDLE, error = null) }
            postServiceForCurrentState()
        }
    }

    /** Insta-SOS: starts the SOS countdown from IDLE. */
    fun startInstaSos() {
        val s = _state.value
        // A busy state also blocks Insta-SOS, not only a non-IDLE phase.
        if (s.phase != Phase.IDLE || s.busy) return
        if (!Api.hasSession()) return
        sosJob?.cancel()
        update { it.copy(phase = Phase.SOS_COUNTDOWN, error = null, sosCountdownSecondsLeft = 5) }
        sosJob = scope.launch {
            instaSosCountdown()
        }
    }

    /** User cancelled during the SOS countdown → back to IDLE, no alert. */
    fun cancelInstaSos() {
        if (_state.value.phase != Phase.SOS_COUNTDOWN) return
        sosJob?.cancel()
        update { it.copy(phase = Phase.IDLE, sosCountdownSecondsLeft = 0) }
    }

    internal suspend fun runInstaSosChain() {
        update { it.copy(busy = true, error = null) }
        if (!performArm(null)) {
            update { it.copy(phase = Phase.IDLE) }
            return
        }
        val sid = sessionId ?: return
        // At most two delivery attempts are made before falling back to ARMED.
        val ok = runTriggerLoop(sid, triggerType = "manual", maxAttempts = 2)
        if (ok) return
        // Delivery failed even after the retry: fall back to ARMED with an error
        // instead of claiming the SOS was sent.
        update {
            it.copy(
                phase = Phase.ARMED,
                error = appContext.getString(R.string.err_sos_not_sent),
                deliveryConfirmed = false
            )
        }
        persistCurrentSession("ARMED", delivered = false)
        startSessionService("ARMED")
    }

    /**
     * A location fix: goes to the decoy stream while one is active, otherwise to the live
     * session once delivery is confirmed.
     */
    fun onLocationFix(loc: Location) {
        if (!Api.hasSession()) return
        // A post-action decoy stream takes the fix instead of the real session.
        decoyStream?.let { d ->
            val seq = d.nextSeq.getAndIncrement()
            scope.launch { onLocationFixDecoy(d, seq, loc) }
            return
        }
        // Before delivery is confirmed, fixes are dropped, not queued.
        if (!_state.value.deliveryConfirmed) return
        val sid = sessionId ?: return
        val key = sessionKey ?: return
        val seq = nextSeq.getAndIncrement()
        scope.launch { onLocationFixSession(sid, key, seq, loc) }
    }

    @Throws(
        ApiException::class, InvalidAlgorithmParameterException::class, InvalidKeyException::class,
        NoSuchAlgorithmException::class, BadPaddingException::class, IllegalBlockSizeException::class,
        NoSuchPaddingException::class, JSONException::class
    )
    internal fun sendPoint(sid: String, key: Crypto.SessionKey, seq: Int, loc: Location) {
        val recordedAt = TimeFmt.nowIso()
        // isMock exists from API 31 (S); older devices use the deprecated isFromMockProvider.
        val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) loc.isMock else @Suppress("DEPRECATION") loc.isFromMockProvider
        val frame = Crypto.frameJson(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy.toDouble() else null,
            if (loc.hasSpeed()) loc.speed.toDouble() else null,
            if (loc.hasBearing()) loc.bearing.toDouble() else null,
            recordedAt
        )
        // The same sid and seq go into the encryption and the upload, so the two must stay in
        // step.
        val enc = Crypto.encryptPoint(key, sid, seq, frame)
        Api.ingestPoint(sid, seq, enc.iv, enc.ciphertext, recordedAt, mock)
    }

    fun submitPin(route: String, pin: String) {
        if (!Api.hasSession()) return
        val sid = sessionId ?: return
        update { it.copy(busy = true, pinError = null) }
        // The service switches to DECOY mode before the PIN result is known.
        startSessionService("DECOY")
        scope.launch { runSubmitPin(route, sid, pin) }
    }

    /** Restart the session service in the mode matching the current state. */
    internal fun restoreActiveNotification() {
        // A read-only recovered session is shown as ARMED, not ACTIVE.
        startSessionService(if (_state.value.recoveredReadOnly) "ARMED" else "ACTIVE")
    }

    /** Enter the post-action decoy window: keep a decoy GPS stream for five minutes and
     *  wipe the real session's runtime secrets. */
    internal fun enterPostActionDecoy() {
        // If the key, token or session id is missing, nothing is cancelled, saved or wiped.
        val key = sessionKey ?: return
        val jwt = Api.currentAccessToken() ?: return
        val sid = sessionId ?: return
        // Trigger and check-in work is stopped before the session secrets it uses are wiped below.
        triggerJob?.cancel()
        checkinJob?.cancel()
        val decoyUntil = System.currentTimeMillis() + 300_000L // five minutes
        // The decoy gets its own counter starting at the real session's next value, so its points
        // keep the numbering (e.g. 42, 43, …) while the real counter is reset to 0 below without
        // affecting it.
        decoyStream = DecoyStream(sid, key, AtomicInteger(nextSeq.get()))
        // The decoy is persisted before the real session is cleared, with the same start sequence
        // and end time.
        DecoyStore.save(appContext, jwt, sid, key.b64, nextSeq.get(), decoyUntil)
        // Only the decoy stream continues; the real session's snapshot and runtime secrets are wiped.
        SessionStore.clear(appContext)
        sessionId = null
        sessionKey = null
        nextSeq.set(0)
        triggerIdemKey = null
        checkinDeadlineMs = null
        update { it.copy(decoyActive = true) }
        scheduleDecoyStop(decoyUntil)
    }

    private fun scheduleDecoyStop(decoyUntilMs: Long) {
        // Any earlier stop timer is cancelled, so only the latest deadline ends the decoy.
        decoyJob?.cancel()
        decoyJob = scope.launch { runDecoyStop(decoyUntilMs) }
    }

    fun dismissEnded() {
        update { it.copy(phase = Phase.IDLE) }
    }

    // ---- In-app rotation of the safe and duress PINs -----------------------

    fun setPins(password: String?, safePin: String, duressPin: String, newPassword: String? = null) {
        if (!Api.hasSession()) return
        update { it.copy(pinSetupBusy = true, pinSetupError = null, pinSetupDone = false) }
        scope.launch { setPinsAction(password, safePin, duressPin, newPassword) }
    }

    fun openDeleteAccount() {
        update {
            it.copy(
                deleteBusy = false,
                deleteError = null, deleteNote = null, deleteCodeSent = false,
                deleteCanUseCode = Api.currentEmail() != null
            )
        }
    }

    /** Clear the delete dialog's busy flag and all its transient feedback. */
    fun closeDeleteAccount() {
        update {
            it.copy(
                deleteBusy = false,
                deleteError = null, deleteNote = null, deleteCodeSent = false
            )
        }
    }

    /** Clear just the error/note (so a retry shows fresh feedback) without closing the dialog. */
    fun clearDeleteFeedback() {
        // The state is left untouched when there is nothing to clear.
        if (_state.value.deleteError != null || _state.value.deleteNote != null) {
            update { it.copy(deleteError = null, deleteNote = null) }
        }
    }

    /** Request the confirmation code by email. */
    fun requestDeleteCode() {
        val email = Api.currentEmail() ?: run {
            update { it.copy(deleteError = appContext.getString(R.string.err_delete_no_email)) }
            return
        }
        // The busy flag blocks a second request while one is running. The missing-email error is
        // still shown while busy.
        if (_state.value.deleteBusy) return
        update { it.copy(deleteBusy = true, deleteError = null, deleteNote = null) }
        scope.launch { runRequestDeleteCode(email) }
    }

    /** Confirm account deletion. [password] or [otpCode] is the re-auth proof. */
    fun deleteAccount(password: String?, otpCode: String?) {
        // appContext must be initialized, because the error text below reads from it.
        if (!Api.hasSession() || !::appContext.isInitialized) return
        if (_state.value.deleteBusy) return
        // At least one proof must be non-blank. Whitespace-only input counts as missing.
        if (password.isNullOrBlank() && otpCode.isNullOrBlank()) {
            update { it.copy(deleteError = appContext.getString(R.string.err_delete_need_proof)) }
            return
        }
        update { it.copy(deleteBusy = true, deleteError = null, deleteNote = null) }
        scope.launch { deleteAccountAction(password, otpCode) }
    }

    data class ArmProposal(val proposalId: String, val tell: Boolean, val guardianName: String)

    /**
     * Running jobs are cancelled before any memory or disk state is cleared, and the service is
     * stopped last.
     */
    internal fun wipeEverythingLocal() {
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
            discreet = SettingsStore.isDiscreet(appContext),
            smsAlertsEnabled = SettingsStore.isSmsAlerts(appContext),
            requirePinToStop = SettingsStore.requirePinToStop(appContext),
            disguiseEnabled = SettingsStore.isDisguise(appContext),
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
        update { it.copy(sessionsBusy = true, sessionsGateError = null) }
        scope.launch {
            openSessionsGateAction(pin)
        }
    }

    /** Aktualisiert die Sessions-Liste. */
    fun refreshMySessions() {
        if (!Api.hasSession()) return
        // Ladezustand ein, damit der Refresh-Spinner sichtbar läuft.
        update { it.copy(sessionsBusy = true) }
        scope.launch {
            refreshMySessionsAction()
        }
    }

    /** Gibt mit der PIN Entwarnung. */
    fun allClear(pin: String) {
        if (!Api.hasSession()) return
        update { it.copy(allClearBusy = true, allClearError = null) }
        scope.launch {
            allClearAction(pin)
        }
    }

    /** Setzt den Entwarnungs-Zustand zurück. */
    fun clearAllClearState() {
        update { it.copy(allClearBusy = false, allClearError = null, allClearCompleted = false) }
    }

    /** Schließt den Sitzungen-Screen. */
    fun closeSessionsScreen() {
        // Angels and sosRelay are kept, and the sessions gate is shut again.
        update {
            it.copy(
                sessionsGateOpen = false, sessionsGateError = null, mySessions = null, sessionsBusy = false,
                allClearBusy = false, allClearError = null, allClearCompleted = false,
            )
        }
    }

    // ---------- Edge-case helpers ----------

    /** Persist the current session to disk. */
    internal fun persistCurrentSession(phase: String, delivered: Boolean) {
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
    internal fun resetSession() {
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
                preAlertSecondsLeft = 0,
            )
        }
    }

    internal fun startSessionService(mode: String) {
        // startForegroundService obliges SessionService to call startForeground soon after it
        // starts, or Android stops the app.
        appContext.startForegroundService(Intent(appContext, SessionService::class.java).putExtra("mode", mode))
    }
    internal fun stopSessionService() {
        appContext.stopService(Intent(appContext, SessionService::class.java))
    }

}
