package com.selvinex.guardian

/**
 * Posts the PIN on the sessions gate, updates the gate state,
 * and refreshes “my sessions”. Public [SessionController.openSessionsGate] wraps this.
 */
suspend fun openSessionsGateAction(pin: String) {
    // Every path below clears sessionsBusy, so the gate never stays stuck busy after a failure.
    try {
        Api.sessionsGate(pin)
        SessionController.update {
            it.copy(
                sessionsGateOpen = true,
                sessionsGateError = null,
                sessionsBusy = false,
            )
        }
        // Refresh only after the gate is marked unlocked; any failure here is reported through the
        // generic gate error.
        SessionController.refreshMySessions()
    } catch (e: ApiException) {
        // Only an "invalid_pin" code gets the local mismatch text. Other API errors show the
        // server message as is.
        val msg = if (e.code == "invalid_pin") {
            SessionController.appContext.getString(R.string.err_pin_mismatch)
        } else {
            e.message
        }
        SessionController.update { it.copy(sessionsBusy = false, sessionsGateError = msg) }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                sessionsBusy = false,
                sessionsGateError = SessionController.appContext.getString(R.string.err_generic_retry),
            )
        }
    }
}
