/*
 * Removes an angel by first revoking any active or invited guardianship tied to it, then revoking
 * the angel itself and dropping its stored phone. The outcome is recorded as myAngelsError, and
 * angelActionBusy is cleared on every path. Angels and guardianships are reloaded afterwards, even
 * after a failure.
 */
package com.selvinex.guardian

internal suspend fun removeAngelAction(angelId: String) {
    try {
        // Revoke a linked guardianship first; its failure is ignored.
        val linked = SessionController._state.value.guardianships?.firstOrNull {
            // Only the first matching guardianship is revoked, and a null guardianships list skips
            // this step.
            it.angelId == angelId && (it.status == "active" || it.status == "invited")
        }
        if (linked != null) {
            runCatching { Api.guardianRevoke(linked.guardianshipId) }
        }
        // A false result still removes the stored phone. Only the error message differs.
        val result = Api.revokeAngel(angelId)
        // This line is not reached if revokeAngel throws, so the phone stays stored then.
        AngelContactStore.removePhone(SessionController.appContext, angelId)
        SessionController.update {
            it.copy(
                myAngelsError = if (!result) {
                    SessionController.appContext.getString(R.string.err_angel_remove_refresh)
                } else null,
                angelActionBusy = false
            )
        }
    } catch (e: ApiException) {
        // ApiException maps to a specific message.
        val angelError = SessionController.angelError(e, SessionController.appContext.getString(R.string.err_angel_remove))
        SessionController.update { it.copy(myAngelsError = angelError, angelActionBusy = false) }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                myAngelsError = SessionController.appContext.getString(R.string.err_angel_remove),
                angelActionBusy = false
            )
        }
    }
    // Runs after the try, so both lists reload whether removal succeeded or threw.
    SessionController.loadAngels()
    SessionController.loadGuardianships()
}
