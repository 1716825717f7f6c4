package com.selvinex.guardian

import android.content.Context
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SessionController {
    internal lateinit var appContext: Context

    @Volatile
    internal var checkinDeadlineMs: Long? = null

    private var preAlertJob: Job? = null

    @Volatile
    private var sessionId: String? = null

    private var sosJob: Job? = null

    // One idempotency key per session; replays reuse it.
    @Volatile
    private var triggerIdemKey: String? = null

    // One pending trigger in flight at a time.
    private var triggerJob: Job? = null

    /**
     * With SupervisorJob, one failed child job does not cancel the scope or its sibling jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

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
                        scope.launch { tickCheckinJob(sid) }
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
            respondCheckinExtendJob(sid, iso)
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
        update { it.copy(phase = Phase.PRE_ALERT, error = null, countdown = 10) }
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
        update { it.copy(phase = Phase.ARMED, countdown = 0) }
        // The check-in tick resumes only when a check-in deadline is set.
        if (checkinDeadlineMs != null) startCheckinTick()
    }

    private fun confirmTriggered(angelsAlerted: Int?) {
        update {
            it.copy(
                angelsAlerted = angelsAlerted ?: it.angelsAlerted,
                delivered = true,
                retrying = false,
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
            fireTriggerJob(sid, triggerType)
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
        update { it.copy(phase = Phase.ACTIVE, delivered = false, retrying = false) }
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
                if (attempt >= 2 && (e.status == 0 || e.code == "client_offline")) {
                    maybeSendAlertSms()
                }
                update { it.copy(retrying = true) }
                // The cap is checked before the delay, so the last failed attempt returns at once
                // without a wasted backoff.
                if (maxAttempts != null && attempt >= maxAttempts) return false
                // Exponential backoff capped at 15s.
                val backoff = if (maxAttempts != null) 1000L else minOf(1000L * (1L shl minOf(attempt, 4)), 15_000L)
                delay(backoff)
            } catch (e: Exception) {
                attempt++
                update { it.copy(retrying = true) }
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
        update { it.copy(phase = Phase.SOS_COUNTDOWN, error = null, sosCountdown = 5) }
        sosJob = scope.launch {
            startInstaSosJob()
        }
    }

    /** User cancelled during the SOS countdown → back to IDLE, no alert. */
    fun cancelInstaSos() {
        if (_state.value.phase != Phase.SOS_COUNTDOWN) return
        sosJob?.cancel()
        update { it.copy(phase = Phase.IDLE, sosCountdown = 0) }
    }
}
