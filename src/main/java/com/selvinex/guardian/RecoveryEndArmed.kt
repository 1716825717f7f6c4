package com.selvinex.guardian

import java.util.UUID

/**
 * Recovery path: disarm a live armed session from the recovery screen and return to idle.
 */
suspend fun recoveryEndArmedFlow(live: Api.LiveSession) {
    try {
        val sid = live.sessionId
        // A fresh random key is made on each call, so retries are not matched to an earlier
        // attempt.
        val key = UUID.randomUUID().toString()
        Api.disarmSession(sid, key)
        // Local state is cleared only after the server disarm succeeds. On failure the phase is
        // left unchanged and an error is shown.
        SessionController.resetSession()
        SessionController.update {
            it.copy(phase = Phase.IDLE, busy = false, recovery = null)
        }
        SessionController.postServiceForCurrentState()
    } catch (_: Exception) {
        SessionController.update {
            it.copy(
                busy = false,
                error = SessionController.appContext.getString(R.string.err_recovery_end),
            )
        }
    }
}
