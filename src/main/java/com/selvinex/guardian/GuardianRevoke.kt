/*
 * Asks the API to revoke a guardianship, records a note or an error in session state with
 * guardianBusy cleared, then reloads guardianships after both success and caught failures.
 */
package com.selvinex.guardian

internal suspend fun SessionController.guardianRevokeAction(guardianshipId: String) {
    try {
        Api.guardianRevoke(guardianshipId)
        update { it.copy(guardianBusy = false, guardianNote = appContext.getString(R.string.guardian_note_revoked)) }
    } catch (e: ApiException) {
        update { it.copy(guardianBusy = false, guardianError = angelError(e, appContext.getString(R.string.err_guardian_revoke))) }
    } catch (_: Exception) {
        update { it.copy(guardianBusy = false, guardianError = appContext.getString(R.string.err_guardian_revoke)) }
    }
    loadGuardianships()
}
