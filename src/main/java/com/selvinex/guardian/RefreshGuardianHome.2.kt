package com.selvinex.guardian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Loads the angel, invite and guarded lists in parallel. */
internal suspend fun CoroutineScope.refreshGuardianHome() {
    val angels = async { loadGuardianHomeAngels() }
    val invites = async { fetchGuardianInvites() }
    val guarded = async { fetchGuarded() }
    // Invite and guarded failures come back as Results rather than exceptions, so they never
    // cancel sibling loads.
    awaitAll(angels, invites, guarded)
}
