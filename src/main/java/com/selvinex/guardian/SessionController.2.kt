package com.selvinex.guardian

import android.content.Context
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object SessionController {

    internal lateinit var appContext: Context

    private var decoyJob: Job? = null

    @Volatile
    private var decoyStream: DecoyStream? = null

    @Volatile
    private var provisioningFetched: Boolean = false

    @Volatile
    private var sessionId: String? = null

    @Volatile
    private var smsSentForSession: Boolean = false

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val ACTIVE_LIKE: Set<Phase>

    fun clearPinSetup() {
        update { it.copy(pinSetup = null, pinSetupBusy = false) }
    }

    fun loadPinState() {
        if (!Api.hasSession()) return
        scope.launch {
            val pin = Api.getPinState()
            update { it.copy(pin = pin) }
        }
    }

    fun loadProvisioning() {
        if (!Api.hasSession()) return
        if (provisioningFetched) return
        // The flag is set before the fetch starts, so repeated calls during one foreground stay
        // single-shot even while the request is still in flight.
        provisioningFetched = true
        scope.launch {
            val provisioning = Api.getProvisioning()
            update { it.copy(provisioning = provisioning) }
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
        update { it.copy(smsAlerts = on, smsError = null) }
    }

    fun onSmsPermissionResult(granted: Boolean, blocked: Boolean = false) {
        if (granted) {
            update { it.copy(smsAlerts = true, smsBlocked = false) }
            setSmsAlerts(true)
        } else {
            update {
                it.copy(
                    message = if (blocked) null else appContext.getString(R.string.err_sms_permission_needed),
                    smsAlerts = false,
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
                    it.copy(smsError = appContext.getString(R.string.err_sms_debug_preview, withPhone.size))
                }
            }
            return
        }
        if (!AlertSms.hasPermission(appContext)) {
            update { it.copy(smsError = appContext.getString(R.string.err_sms_permission_missing)) }
            return
        }
        scope.launch {
            AlertSms.send(appContext, withPhone, guardian)
        }
    }

    fun openMyAngels() {
        if (!Api.hasSession()) return
        update {
            it.copy(
                angelsLoading = true,
                angelNameError = null,
                angelActionError = null,
                angelActionMessage = null,
            )
        }
        loadCallNumber()
        loadAngels()
        loadGuardianships()
    }

    fun loadAngels() {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        update { it.copy(angelsLoading = true) }
        scope.launch {
            val angels = Api.listAngels()
            update { it.copy(myAngels = angels, angelsLoading = false) }
        }
    }

    fun addAngel(name: String) {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        // Only one angel add, resend or remove runs at a time.
        if (_state.value.angelActionBusy) return
        val trimmed = name.trim()
        if (trimmed.isBlank()) {
            update { it.copy(angelNameError = appContext.getString(R.string.err_angel_name_required)) }
            return
        }
        update {
            it.copy(
                angelNameError = null,
                angelActionBusy = true,
                angelActionError = null,
                angelActionMessage = null,
            )
        }
        scope.launch {
            try {
                Api.addAngel(trimmed)
            } finally {
                update { it.copy(angelActionBusy = false) }
            }
            // The reload runs only if addAngel returned normally.
            loadAngels()
        }
    }

    fun resendInvite(angelId: String) {
        if (!Api.hasSession()) return
        if (_state.value.angelActionBusy) return
        // If the angel is not in the loaded list, the invite is resent with an empty name.
        val name = _state.value.myAngels?.firstOrNull { it.angelId == angelId }?.displayName ?: ""
        update {
            it.copy(
                angelNameError = null,
                angelActionBusy = true,
                angelActionError = null,
                angelActionMessage = null,
            )
        }
        scope.launch {
            try {
                Api.resendInvite(angelId, name)
            } finally {
                update { it.copy(angelActionBusy = false) }
            }
        }
    }

    fun removeAngel(angelId: String) {
        if (!Api.hasSession() || !::appContext.isInitialized) return
        if (_state.value.angelActionBusy) return
        update { it.copy(angelNameError = null, angelActionBusy = true) }
        scope.launch {
            try {
                Api.removeAngel(angelId)
            } finally {
                update { it.copy(angelActionBusy = false) }
            }
            loadAngels()
        }
    }
}
