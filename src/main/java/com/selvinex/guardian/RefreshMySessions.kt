package com.selvinex.guardian

internal suspend fun refreshMySessions() {
    try {
        val rows = Api.fetchMySessions()
        SessionController.update { it.copy(mySessions = rows, sessionsLoading = false) }
    } catch (e: Exception) {
        // On failure the previous mySessions stay, and sessionsLoading is cleared on both paths.
        SessionController.update {
            it.copy(
                sessionsError = SessionController.appContext.getString(R.string.err_sessions_load),
                sessionsLoading = false
            )
        }
    }
}
