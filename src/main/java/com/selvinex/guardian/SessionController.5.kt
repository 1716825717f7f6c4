package com.selvinex.guardian

import android.content.Context
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SessionController {

    internal lateinit var appContext: Context
    /**
     * SupervisorJob keeps one failed flow from cancelling the scope, so later sign-in, arm and
     * disarm launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var sessionKey: Crypto.SessionKey? = null
    @Volatile private var sessionId: String? = null
    internal val nextSeq = AtomicInteger(0)
    @Volatile private var triggerIdemKey: String? = null
    internal var otpCooldownJob: Job? = null
    @Volatile private var provisioningFetched = false

    @Volatile internal var checkinDeadlineMs: Long? = null
    private var checkinJob: Job? = null
    @Volatile private var smsSentForSession = false

    // ─────────────────────────────────────────────────────────────────────
    // Auth
    // ─────────────────────────────────────────────────────────────────────

    /** User-facing text for a failed OTP send. */
    internal fun otpSendError(e: ApiException): String = when {
        // Status 0 is read as "no response", so it gets the same offline text as the explicit
        // client_offline code.
        e.code == "client_offline" || e.status == 0 -> appContext.getString(R.string.err_offline)
        e.status == 429 -> appContext.getString(R.string.err_code_too_many_requests)
        else -> appContext.getString(R.string.err_code_send)
    }

    /** User-facing text for a failed OTP check. */
    internal fun otpVerifyError(e: ApiException): String = when {
        e.code == "client_offline" || e.status == 0 -> appContext.getString(R.string.err_offline)
        e.status == 429 -> appContext.getString(R.string.err_code_too_many_tries)
        else -> appContext.getString(R.string.err_code_wrong)
    }

    fun signIn(email: String, password: String) {
        // Busy is set before the launch so the UI shows progress before the network call starts.
        update { it.copy(busy = true, error = null) }
        scope.launch {
            try {
                val session = Api.login(email.trim(), password)
                AuthStore.save(appContext, session)
                // The password is cleared from state only on success; a failed attempt leaves it
                // for a retry.
                update { it.copy(busy = false, password = "", signedInEmail = session.email ?: "") }
                routeAfterLogin(session)
            } catch (e: ApiException) {
                update {
                    it.copy(busy = false, error = appContext.getString(
                        when {
                            e.code == "client_offline" || e.status == 0 -> R.string.err_offline
                            e.status == 401 -> R.string.err_login
                            e.status == 429 -> R.string.err_code_too_many_tries
                            else -> R.string.err_login
                        }
                    ))
                }
            } catch (e: Exception) {
                update { it.copy(busy = false, error = appContext.getString(R.string.err_bad_server)) }
            }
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
    private fun tearDownAccount(error: String?) {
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
                notice = null,
                otpSent = false,
                otpCode = "",
                otpCooldownS = 0,
                otpError = null,
                checkinNotice = null,
                lastLocationMs = 0L,
                jobsId = null,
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
        update { it.copy(busy = true, error = null, armNotice = null) }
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
                    detailAngelId = null,
                    locationWatching = false,
                    locationCount = 0,
                    checkinOk = res.checkinCronOk && res.purgeOk,
                    checkinDeadline = res.checkinDeadline,
                    checkinNotice = null,
                    needsKeyReupload = false,
                    triggerFired = false,
                    lastEnded = null,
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
            val msg = (if (e.code == "invalid_state")
                appContext.getString(R.string.err_session_already_running) else e.message)!!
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
        update { it.copy(busy = true, error = null, pinEntryError = null) }
        // The tick is cancelled before the end request, so it cannot fire while disarm runs.
        checkinJob?.cancel()
        scope.launch { disarmFlow(sid, pin) }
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
            update { it.copy(phase = Phase.ACTIVE, locationWatching = true,
                sessionTerminatedAlready = false, checkinDeadline = live.checkinDeadlineIso,
                checkinNotice = null, needsKeyReupload = !keyKnown) }
            startSessionService(if (keyKnown) "ACTIVE" else "ARMED")
        } else if (live.state == "CHECKIN_GRACE") {
            update { it.copy(phase = Phase.CHECKIN_GRACE,
                checkinDeadline = live.checkinDeadlineIso,
                checkinNotice = null, needsKeyReupload = !keyKnown) }
            startSessionService("ARMED")
            startCheckinTick()
        } else {
            // Any other state: resume armed monitoring.
            update { it.copy(phase = Phase.ARMED,
                checkinDeadline = live.checkinDeadlineIso,
                checkinNotice = null, needsKeyReupload = !keyKnown) }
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
        checkinJob = scope.launch { checkinTickFlow() }
    }

}
