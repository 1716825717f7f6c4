package com.selvinex.guardian

/**
 * Fetches my proposals from the API and stores them in [SessionController].
 * Returns the [Result] of the network call.
 */
suspend fun refreshGuardianHome(): Result<List<Api.ProposalRow>> {
    val res = runCatching { Api.fetchMyProposals() }
    // On failure the stored rows stay unchanged, and the caller still gets the failure.
    if (res.isSuccess) {
        val rows = res.getOrThrow()
        SessionController.update { it.copy(guardianRows = rows) }
    }
    return res
}
