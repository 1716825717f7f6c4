/*
 * Fetches guardian invites into session state on success; a failure returns inside the Result.
 */
package com.selvinex.guardian

internal suspend fun fetchGuardianInvites(): Result<List<Api.GuardianInviteRow>> = runCatching {
    Api.fetchMyGuardianInvites()
}.onSuccess { rows ->
    SessionController.update { it.copy(guardianInvites = rows) }
}
