/*
 * Submits a proposed contract from the protected side and records the outcome in SessionController
 * state: proposeDone on success, proposeError on failure, with proposeBusy cleared on each exit.
 * Server errors become user-facing strings chosen by HTTP status and error code. The
 * sent-proposals list is refetched afterwards whatever the result, so a 409 lookup reads the list
 * as it stood before this call.
 */
package com.selvinex.guardian

/**
 * Protected-side: submit a new proposed contract for [guardianshipId], then report whether the
 * guardian was notified on-device or will see it when opening Guardian. Public
 * [SessionController.propose] wraps this.
 */
suspend fun proposeAction(
    guardianshipId: String,
    label: String?,
    startIso: String,
    deadlineIso: String,
    protectedName: String,
) {
    try {
        val res = Api.guardianPropose(
            guardianshipId = guardianshipId,
            label = GuardianLogic.normalizeLabel(label),
            proposedStartIso = startIso,
            proposedCheckinDeadlineIso = deadlineIso,
        )
        // Any delivery value other than "push" gets the message about seeing it on opening
        // Guardian.
        val msg = when (res.delivery) {
            "push" ->
                SessionController.appContext.getString(R.string.guardian_propose_sent)
            else ->
                SessionController.appContext.getString(R.string.guardian_propose_sent_on_open)
        }
        SessionController.update {
            it.copy(proposeBusy = false, proposeDone = msg)
        }
    } catch (e: ApiException) {
        val msg = when {
            // Status 0 is checked alongside the offline code, so either one alone yields the
            // offline message.
            e.code == Api.OFFLINE_CODE || e.status == 0 ->
                SessionController.appContext.getString(R.string.err_offline)
            e.status == 409 -> {
                val now = System.currentTimeMillis()
                val rows = SessionController.state.value.sentProposals.filter {
                    // Rows carrying a guardianshipId match on it; rows with a blank one fall back
                    // to the protected display name.
                    if (it.guardianshipId.isNotBlank()) it.guardianshipId == guardianshipId
                    else it.protectedDisplayName == protectedName
                }
                // Example: deadlines at 14:00 and 18:30 with now at 15:00 leave only 18:30, which
                // is shown; unparsable or past deadlines drop out, and if none remain the value is
                // null.
                val busyUntilMs =
                    rows.mapNotNull {
                        TimeFmt.parseIsoMs(it.proposedCheckinDeadlineIso)
                    }
                        .filter { it > now }
                        .maxOrNull()
                when {
                    busyUntilMs != null ->
                        SessionController.appContext.getString(
                            R.string.err_guardian_propose_open_until,
                            TimeFmt.hhmm(busyUntilMs),
                        )
                    e.message.isNotBlank() -> e.message
                    else -> SessionController.appContext.getString(R.string.err_guardian_propose_open)
                }
            }
            e.status == 429 ->
                SessionController.appContext.getString(R.string.err_guardian_too_many_proposals)
            // Server messages are shown unless blank or coded internal.
            e.message.isNotBlank() && e.code != "internal" -> e.message
            else ->
                SessionController.appContext.getString(R.string.err_guardian_propose)
        }
        SessionController.update { it.copy(proposeBusy = false, proposeError = msg) }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                proposeBusy = false,
                proposeError = SessionController.appContext.getString(R.string.err_guardian_propose),
            )
        }
    }
    // A failed refetch is swallowed and the previous sentProposals stay in place.
    val sentRes = runCatching { Api.fetchMySentProposals() }
    if (sentRes.isSuccess) {
        val sent = sentRes.getOrThrow()
        SessionController.update { it.copy(sentProposals = sent) }
    }
}
