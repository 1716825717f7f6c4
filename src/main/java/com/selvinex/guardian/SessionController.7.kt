package com.selvinex.guardian

import android.content.Context
import android.location.Location
import android.os.Build
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONException

// This file shows part 7 of 8 of the SessionController object. This part covers the
// instant SOS chain, location fix forwarding, PIN submission, the post-action decoy
// hand-off, PIN rotation and the account deletion flow. The listed members are
// declared in the other parts and are used here:
//   _state: MutableStateFlow<UiState>
//   update(block: (UiState) -> UiState)
//   suspend performArm(checkinDeadlineIso: String?): Boolean
//   suspend runTriggerLoop(sid: String, triggerType: String, maxAttempts: Int?): Boolean
//   persistCurrentSession(phase: String, delivered: Boolean)
//   startSessionService(mode: String)
object SessionController {

    @Volatile private var sessionId: String? = null
    @Volatile private var sessionKey: Crypto.SessionKey? = null
    internal val nextSeq = AtomicInteger(0)
    // Idempotency key for the current trigger.
    @Volatile private var triggerIdemKey: String? = null
    @Volatile internal var checkinDeadlineMs: Long? = null

    /**
     * With SupervisorJob, one failing send or request does not cancel the other coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal lateinit var appContext: Context

    // Session id, key and sequence counter of the post-action decoy stream while it runs.
    private class DecoyStream(val sessionId: String, val key: Crypto.SessionKey, val nextSeq: AtomicInteger)
    @Volatile private var decoyStream: DecoyStream? = null

    private var triggerJob: Job? = null
    private var checkinJob: Job? = null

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
                deliveryConfirmed = false,
                sosSent = false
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
            scope.launch { sendPoint(d.sessionId, d.key, seq, loc) }
            return
        }
        // Before delivery is confirmed, fixes are dropped, not queued.
        if (!_state.value.deliveryConfirmed) return
        val sid = sessionId ?: return
        val key = sessionKey ?: return
        val seq = nextSeq.getAndIncrement()
        scope.launch { sendPoint(sid, key, seq, loc) }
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
        update { it.copy(decoyActive = true, debriefError = null) }
        scheduleDecoyStop(decoyUntil)
    }

    private var decoyJob: Job? = null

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
        update { it.copy(pinsBusy = true, pinsError = null, pinsReconfigured = false) }
        scope.launch { runSetPins(password, safePin, duressPin, newPassword) }
    }

    fun openDeleteAccount() {
        update {
            it.copy(
                deleteBusy = false,
                deleteError = null, deleteNote = null, deleteSent = false,
                deleteHasEmail = Api.currentEmail() != null
            )
        }
    }

    /** Clear the delete dialog's busy flag and all its transient feedback. */
    fun closeDeleteAccount() {
        update {
            it.copy(
                deleteBusy = false,
                deleteError = null, deleteNote = null, deleteSent = false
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
        scope.launch { runDeleteAccount(password, otpCode) }
    }
}
