package com.selvinex.guardian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Fetches my proposals from the API and stores them in [SessionController].
 * Returns the [Result] of the network call.
 */
suspend fun refreshGuardianProposals(): Result<List<Api.ProposalRow>> {
    val res = runCatching { Api.fetchMyProposals() }
    // On failure the stored rows stay unchanged, and the caller still gets the failure.
    if (res.isSuccess) {
        val rows = res.getOrThrow()
        SessionController.update { it.copy(proposals = rows) }
    }
    return res
}

/** Loads the angel, invite and guarded lists in parallel. */
internal suspend fun CoroutineScope.refreshGuardianHomeLists() {
    val angels = async { loadGuardianHomeAngels() }
    val invites = async { fetchGuardianInvites() }
    val guarded = async { fetchGuarded() }
    // Invite and guarded failures come back as Results rather than exceptions, so they never
    // cancel sibling loads.
    awaitAll(angels, invites, guarded)
}
