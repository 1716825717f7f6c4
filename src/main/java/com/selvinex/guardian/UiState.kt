package com.selvinex.guardian

/**
 * Immutable screen state whose defaults describe a signed-out, idle screen; change it with copy()
 * so every other field carries over. Several lists (mySessions, myAngels, guardianships, guarded)
 * use null for "not loaded yet" and an empty list for "loaded, nothing there". guardianInvites,
 * proposals and sentProposals default to empty, so they cannot tell those two cases apart. Numeric
 * fields use 0 to mean "none" rather than null. knownNoConfirmedAngel is false while myAngels is
 * null, so an unloaded list never counts as having no confirmed Angel. It is true for a loaded
 * empty list, because all() holds on no elements: emptyList gives true, and [unconfirmed,
 * confirmed] gives false. Equality compares every field, so two states differ whenever any single
 * field does.
 */
data class UiState(
    val phase: Phase = Phase.SIGNED_OUT,
    val busy: Boolean = false,
    val error: String? = null,
    val greetingName: String? = null,
    val angels: List<AngelUi> = emptyList(),
    val angelsAlerted: Int? = null,
    // Seconds left in the pre-alert window; 0 when not pre-alerting.
    val preAlertSecondsLeft: Int = 0,
    val deliveryConfirmed: Boolean = false,
    val pointsSent: Int = 0,
    val lastFixEpochMs: Long? = null,
    val streamError: Boolean = false,
    val pinError: String? = null,
    val systemHealthy: Boolean = true,
    val endedAtIso: String? = null,
    val decoyActive: Boolean = false,
    // PIN / duress PIN setup.
    val pinSetupBusy: Boolean = false,
    val pinSetupError: String? = null,
    val pinSetupDone: Boolean = false,
    // Whether PINs already exist; null while unknown.
    val pinsAlreadySet: Boolean? = null,
    // One-time code sent by e-mail, its target and the resend cooldown.
    val otpSent: Boolean = false,
    val otpEmail: String = "",
    val otpResendSecondsLeft: Int = 0,
    val otpNote: String? = null,
    // Deadline of the next check-in; null if none.
    val checkinDeadlineIso: String? = null,
    val recovery: Api.LiveSession? = null,
    val recoveredReadOnly: Boolean = false,
    val keepAliveDegraded: Boolean = false,
    val discreet: Boolean = false,
    val locationServiceOff: Boolean = false,
    // Wall-clock expiry in ms; 0 = none.
    val sessionExpiryMs: Long = 0L,
    val debugRefreshNote: String? = null,
    val sessionsGateOpen: Boolean = false,
    val sessionsGateError: String? = null,
    // The account's sessions; null until loaded.
    val mySessions: List<Api.SessionRow>? = null,
    val sessionsBusy: Boolean = false,
    val allClearBusy: Boolean = false,
    val allClearError: String? = null,
    val allClearCompleted: Boolean = false,
    val disguiseEnabled: Boolean = false,
    val nicknameNote: String? = null,
    val nicknameError: String? = null,
    val callNumber: String? = null,
    val callNumberBusy: Boolean = false,
    val callNumberError: String? = null,
    val callNumberNote: String? = null,
    // When true (default), ending a session requires the PIN.
    val requirePinToStop: Boolean = true,
    // Voice trigger (default off) and last-hit feedback.
    val voiceTriggerEnabled: Boolean = false,
    val voiceHits: Int = 0,
    val voiceHitAtMs: Long = 0L,
    // Why voice recognition is unavailable; null = available.
    val voiceUnavailable: VoiceListener.Reason? = null,
    // Seconds left in the SOS countdown, or 0 when none is active.
    val sosCountdownSecondsLeft: Int = 0,
    // SMS alert preference, runtime denial state and a transient outcome note.
    val smsAlertsEnabled: Boolean = false,
    val smsBlocked: Boolean = false,
    val smsNote: String? = null,
    // The user's Angels; null until loaded.
    val myAngels: List<AngelContactUi>? = null,
    val myAngelsBusy: Boolean = false,
    val myAngelsError: String? = null,
    val angelActionBusy: Boolean = false,
    // Invite opened from a link, awaiting consent.
    val pendingInviteUrl: String? = null,
    val pendingInviteName: String? = null,
    // Account deletion: request, code, delete.
    val deleteBusy: Boolean = false,
    val deleteError: String? = null,
    val deleteNote: String? = null,
    val deleteCodeSent: Boolean = false,
    val deleteCanUseCode: Boolean = false,
    // The account's provisioning; null = not fetched.
    val provisioning: Api.Provisioning? = null,
    val guardianships: List<Api.GuardianshipRow>? = null,
    // Guardian invites and the ids of those the user dismissed.
    val guardianInvites: List<Api.GuardianInviteRow> = emptyList(),
    val guardianInvitesDismissed: Set<String> = emptySet(),
    val proposals: List<Api.ProposalRow> = emptyList(),
    val guarded: List<Api.GuardedRow>? = null,
    val sentProposals: List<Api.SentProposalRow> = emptyList(),
    // Guardianship actions in flight / feedback.
    val guardianBusy: Boolean = false,
    val guardianError: String? = null,
    val guardianNote: String? = null,
    val guardianInviteDone: Boolean = false,
    val guardianCodeNote: String? = null,
    val guardedBusy: Boolean = false,
    // Propose-a-watcher form busy/error/result.
    val proposeBusy: Boolean = false,
    val proposeError: String? = null,
    val proposeDone: String? = null,
    // Transient confirmation after tapping Tell on a sent proposal.
    val proposalTellNote: String? = null,
) {
    // True when the Angel list is known (non-null) and none of them is confirmed.
    val knownNoConfirmedAngel: Boolean get() =
        myAngels?.let { angels -> angels.all { !it.confirmed } } ?: false
}
