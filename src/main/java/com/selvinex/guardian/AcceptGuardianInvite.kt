/*
 * Accepts a guardianship invite through Api and writes the outcome into shared session state
 * through SessionController.update. On success it sets an accepted note; on failure it sets an
 * error text. Afterwards refreshGuardianHome reloads the guardian home.
 */
package com.selvinex.guardian

suspend fun acceptGuardianInviteAction(guardianshipId: String) {
    try {
        Api.acceptGuardianInvite(guardianshipId)
        SessionController.update {
            it.copy(
                guardianBusy = false,
                guardianNote = SessionController.appContext.getString(R.string.guardian_note_accepted),
            )
        }
    } catch (e: ApiException) {
        // Only ApiException goes through angelError with the fallback text; other errors show the
        // fallback alone. Every branch clears guardianBusy.
        SessionController.update {
            it.copy(
                guardianBusy = false,
                guardianError = SessionController.angelError(
                    e,
                    SessionController.appContext.getString(R.string.err_guardian_accept),
                ),
            )
        }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                guardianBusy = false,
                guardianError = SessionController.appContext.getString(R.string.err_guardian_accept),
            )
        }
    }
    // This is reached after success and after either caught failure, so the guardian home reloads
    // whether or not the invite was accepted.
    SessionController.refreshGuardianHome()
}
