package com.selvinex.guardian

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.collections.emptyList
import kotlin.collections.plus
import kotlin.text.Regex

// This file shows part 3 of 8 of the SessionController object. It holds the guardian,
// invite, revoke, proposal and angel-contact actions, each applying UiState updates and
// launching background work. Members used here but declared in other parts:
//   val _state: MutableStateFlow<UiState>
//   fun update(block: (UiState) -> UiState)
//   fun loadAngels()
//   val GUARDIAN_HOME_REFRESH_MIN_GAP_MS: Long
object SessionController {
    internal lateinit var appContext: Context

    /**
     * With SupervisorJob, one failed launch does not cancel the scope or later launches. State
     * updates therefore run off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ── Guardian mode ─────────────────────────────────────────────

    @Volatile
    private var lastGuardianHomeRefreshMs = 0L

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
            // Failures are dropped here on purpose. Unlike loadGuardianships, a failed background
            // refresh never calls expireSession.
            runCatching { Api.guardianships() }
                .onSuccess { r ->
                    val pending = r.incoming.any { it.status == "pending" }
                    // The active proposal is kept only while at least one incoming guardianship is
                    // still "pending". Otherwise it is cleared.
                    update { s ->
                        s.copy(
                            guardianIncoming = r.incoming,
                            guardianOutgoing = r.outgoing,
                            guardianActiveProposal =
                                if (pending) s.guardianActiveProposal else null,
                        )
                    }
                }
        }
    }

    fun loadGuardianships() {
        if (!guardianAllowed()) return
        scope.launch {
            runCatching { Api.guardianships() }
                .onSuccess { r ->
                    val pending = r.incoming.any { it.status == "pending" }
                    update { s ->
                        s.copy(
                            guardianIncoming = r.incoming,
                            guardianOutgoing = r.outgoing,
                            guardianActiveProposal =
                                if (pending) s.guardianActiveProposal else null,
                        )
                    }
                }
                .onFailure { expireSession(it) }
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
        if (otpCode != null && otpCode.length != 6) {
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
            runCatching {
                // Exactly one of angel_password and otp_code is non-null in the request.
                Api.guardianInvite(
                    angel_id = angelId,
                    angel_email = addr,
                    angel_password = if (codeMode) null else password,
                    otp_code = if (codeMode) otpCode else null,
                )
            }.onSuccess { r ->
                val note = when (r.status) {
                    "pending" -> appContext.getString(R.string.guardian_note_pending, r.angel_email)
                    "pending_guardian_completion" -> {
                        // The server wants the guardian's emailed code. The form moves to OTP
                        // entry with no note and no list reload.
                        update {
                            it.copy(
                                guardianBusy = false,
                                guardianOtpPending = true,
                                guardianError = null,
                            )
                        }
                        setFlash(appContext.getString(R.string.guardian_flash_code_sent))
                        // This skips the note update and loadGuardianships below. Neither applies
                        // until the code is submitted.
                        return@onSuccess
                    }
                    else -> appContext.getString(R.string.guardian_note_active, r.angel_email)
                }
                update {
                    it.copy(
                        guardianBusy = false,
                        guardianOtpPending = false,
                        guardianError = null,
                        guardianNote = note,
                    )
                }
                setFlash(note)
                loadGuardianships()
            }.onFailure { e ->
                if ((e as? ApiException)?.code == "otp_required") {
                    // An "otp_required" failure ends the same way as a
                    // "pending_guardian_completion" success: a code was sent, so no error is
                    // shown.
                    setFlash(appContext.getString(R.string.guardian_flash_code_sent))
                    update {
                        it.copy(guardianBusy = false, guardianOtpPending = true, guardianError = null)
                    }
                } else {
                    update {
                        it.copy(
                            guardianBusy = false,
                            guardianError = inviteError(e),
                        )
                    }
                }
            }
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
            runCatching {
                // The invite endpoint is reused with an empty angel_id, the caller's own email and
                // no password, only so that a code is sent to that address.
                Api.guardianInvite(angel_id = "", angel_email = addr, angel_password = null)
            }.onSuccess {
                val note = appContext.getString(R.string.guardian_code_sent_to, addr)
                update {
                    it.copy(
                        guardianBusy = false,
                        guardianCodeNote = note,
                        guardianError = null,
                    )
                }
                setFlash(note)
            }.onFailure { e ->
                if ((e as? ApiException)?.code == "otp_required") {
                    val note = appContext.getString(R.string.guardian_code_sent_to, addr)
                    update {
                        it.copy(guardianBusy = false, guardianCodeNote = note, guardianError = null)
                    }
                    setFlash(note)
                } else {
                    // Other failures get a generic message here, not inviteError.
                    update {
                        it.copy(
                            guardianBusy = false,
                            guardianError = appContext.getString(R.string.guardian_invite_failed),
                        )
                    }
                }
            }
        }
    }

    fun guardianRevoke(guardianshipId: String) {
        if (!guardianAllowed()) return
        if (_state.value.guardianBusy) return
        update { it.copy(guardianBusy = true, guardianError = null, guardianNote = null) }
        scope.launch {
            runCatching { Api.guardianRevoke(Api.GuardianshipActionBody(guardianshipId)) }
                .onSuccess {
                    update { it.copy(guardianBusy = false) }
                    setFlash(appContext.getString(R.string.guardian_flash_revoked))
                    loadGuardianships()
                }
                .onFailure {
                    update {
                        it.copy(
                            guardianBusy = false,
                            guardianError = appContext.getString(R.string.guardian_revoke_failed),
                        )
                    }
                }
        }
    }

    fun acceptGuardianInvite(guardianshipId: String) {
        if (!guardianAllowed()) return
        if (_state.value.guardianBusy) return
        update { it.copy(guardianBusy = true, guardianError = null, guardianNote = null) }
        scope.launch {
            runCatching { Api.guardianAccept(Api.GuardianshipActionBody(guardianshipId)) }
                .onSuccess {
                    update { it.copy(guardianBusy = false) }
                    setFlash(appContext.getString(R.string.guardian_flash_accepted))
                    loadGuardianships()
                }
                .onFailure { e ->
                    if ((e as? ApiException)?.status == 410) {
                        // Status 410 means the invite no longer exists. Its card is hidden locally
                        // and the lists are reloaded. This is shown as a note, not an error.
                        update {
                            it.copy(
                                guardianBusy = false,
                                guardianError = null,
                                guardianInvitesDismissed = it.guardianInvitesDismissed + guardianshipId,
                                guardianNote = appContext.getString(R.string.guardian_invite_expired),
                            )
                        }
                        loadGuardianships()
                        return@onFailure
                    }
                    update {
                        it.copy(
                            guardianBusy = false,
                            guardianError = appContext.getString(R.string.guardian_accept_failed),
                        )
                    }
                }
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
                gateBusy = true,
                proposeError = null,
                proposeDone = null,
            )
        }
        scope.launch {
            runCatching { Api.guardianOpen() }
                .onSuccess { res ->
                    update {
                        // Every guarded field is reset so that data from an earlier opened angel
                        // never shows on the new screen.
                        it.copy(
                            screen = Screen.Guarded,
                            gateBusy = false,
                            guardedAngelId = res.guardianship_id,
                            guardedAngelLabel = res.angel_label ?: res.angel_email,
                            guardedProposal = res.active_proposal,
                            guardedApId = "",
                            guardedIdempotencyKey = null,
                            guardedUrl = null,
                            guardedEntries = null,
                            guardedError = null,
                            proposeError = null,
                            proposeDone = null,
                        )
                    }
                    // Store every capability token; bad ones are skipped.
                    val caps = res.tokens.orEmpty().ifEmpty { listOfNotNull(res.token) }
                    // The token list wins. The single token is used only when the list is null or
                    // empty. The screen has already switched before any token is stored.
                    caps.forEach { t ->
                        runCatching { SupvToken.verifyAndStore(t.token) }
                    }
                }
                .onFailure { expireSession(it) }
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
            runCatching {
                // A blank label is sent as null.
                Api.alarmProposal(
                    Api.AlarmProposalRequest(
                        guardianship_id = guardianshipId,
                        label = label?.takeIf { l -> l.isNotBlank() },
                        window_start = startIso,
                        window_end = deadlineIso,
                    ),
                )
            }.onSuccess {
                // If protectedName is blank, the first 8 characters of the id are shown instead,
                // e.g. "abcd1234-ef…" gives "abcd1234". Ids shorter than 8 are shown whole.
                val doneMsg = MsgId.Literal(
                    appContext.getString(R.string.guardian_propose_done, protectedName.ifBlank { guardianshipId.take(8) }),
                )
                // The same MsgId goes to the flash and to the propose card.
                setFlash(doneMsg)
                update {
                    it.copy(
                        proposeBusy = false,
                        proposeError = null,
                        proposeDone = doneMsg,
                    )
                }
            }.onFailure { e ->
                val fallback = MsgId.Res(
                    if ((e as? ApiException)?.status == 409)
                        R.string.err_proposal_window_locked
                    else
                        R.string.err_guardian_open,
                )
                update {
                    it.copy(
                        proposeBusy = false,
                        proposeError = requestError(e, fallback),
                    )
                }
            }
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
    private fun clearGuardianState() {
        update {
            it.copy(
                selectedGuardianshipId = null,
                guardianIncoming = emptyList(),
                guardianInvitesDismissed = emptySet(),
                guardianOutgoing = emptyList(),
                guardianActiveProposal = null,
                guardianProposals = emptyList(),
                guardianBusy = false,
                guardianError = null,
                guardianNote = null,
                guardianInviteDone = false,
                guardianCodeNote = null,
                gateBusy = false,
                proposeBusy = false,
                proposeError = null,
                proposeDone = null,
                guardedError = null,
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
        if (e.code == "client_offline" || e.status == 0) {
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
                angelsRecheckNote = null,
                angelsRecheckResult = null,
                myAngels = null,
                myAngelsLoading = false,
                myAngelsError = null,
                myAngelsOpen = false,
                pendingInviteUrl = null,
                pendingInviteName = null,
                guardianError = null,
                guardianNote = null,
                guardianInviteDone = false,
                guardianCodeNote = null,
            )
        }
    }
}
