package com.selvinex.guardian

/**
 * On failure the error is returned, not thrown, and guarded keeps its previous rows.
 */
internal suspend fun fetchGuarded(): Result<List<Api.GuardedRow>> = runCatching {
    Api.fetchMyGuarded()
}.onSuccess { rows ->
    SessionController.update { it.copy(guarded = rows) }
}
