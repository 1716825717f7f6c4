package com.selvinex.guardian

internal suspend fun refreshMySessionsAction() {
    try {
        val rows = Api.fetchMySessions()
        SessionController.update { it.copy(mySessions = rows, sessionsBusy = false) }
    } catch (e: Exception) {
        // On failure the previous mySessions stay, and sessionsBusy is cleared on both paths.
        SessionController.update {
            it.copy(
                sessionsGateError = SessionController.appContext.getString(R.string.err_sessions_load),
                sessionsBusy = false
            )
        }
    }
}
