package com.selvinex.guardian

// Each fetch fails on its own, so a failed proposals fetch does not
// blank the guarded list that loaded fine above.
internal suspend fun SessionController.openGuardedAction() {
    runCatching { Api.fetchMyGuarded() }
        .onSuccess { list -> update { it.copy(guarded = list) } }
    runCatching { Api.fetchMySentProposals() }
        .onSuccess { list -> update { it.copy(sentProposals = list) } }
    // Runs even when both fetches fail, since runCatching swallows their errors.
    update { it.copy(guardedBusy = false) }
}
