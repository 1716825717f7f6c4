package com.selvinex.guardian

suspend fun acceptGuardianInvite(guardianshipId: String) {
    try {
        Api.acceptGuardianInvite(guardianshipId)
        SessionController.update {
            it.copy(
                acceptingInvite = false,
                notice = SessionController.appContext.getString(R.string.guardian_note_accepted),
            )
        }
    } catch (e: ApiException) {
        // Only ApiException goes through angelError with the fallback text; other errors show the
        // fallback alone. Every branch clears acceptingInvite.
        SessionController.update {
            it.copy(
                acceptingInvite = false,
                guardianError = SessionController.angelError(
                    e,
                    SessionController.appContext.getString(R.string.err_guardian_accept),
                ),
            )
        }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                acceptingInvite = false,
                guardianError = SessionController.appContext.getString(R.string.err_guardian_accept),
            )
        }
    }
    // Runs after success and after either failure, so the guardian home reloads whatever the
    // outcome.
    SessionController.refreshGuardianHome()
}
