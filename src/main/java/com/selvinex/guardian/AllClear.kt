/*
 * Sends the all-clear with the PIN and a new random UUID. On success it ends the decoy, marks
 * completion in session state and reloads the user's sessions.
 */
package com.selvinex.guardian

import java.util.UUID

suspend fun allClearAction(pin: String) {
    try {
        Api.allClear(pin, UUID.randomUUID().toString())
        SessionController.endDecoyNow()
        SessionController.update {
            it.copy(allClearBusy = false, allClearError = null, allClearCompleted = true)
        }
        SessionController.refreshMySessions()
    } catch (e: ApiException) {
        // An invalid_pin code becomes the PIN-mismatch string, and any other API code shows the
        // exception's own message.
        val msg = when (e.code) {
            "invalid_pin" -> SessionController.appContext.getString(R.string.err_pin_mismatch)
            else -> e.message
        }
        SessionController.update { it.copy(allClearBusy = false, allClearError = msg) }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                allClearBusy = false,
                allClearError = SessionController.appContext.getString(R.string.err_generic_retry),
            )
        }
    }
}
