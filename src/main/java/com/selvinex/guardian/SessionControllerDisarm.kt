package com.selvinex.guardian

import java.util.UUID

/**
 * Disarm with a fresh request id and an optional pin.
 * On success resets the session and returns to IDLE.
 * On failure surfaces an error and resumes the check-in tick when a deadline is pending.
 */
internal suspend fun SessionController.disarmAction(sid: String, pin: String?) {
    try {
        // Each attempt gets a new request id, so a retry is never sent with the same id.
        val reqId = UUID.randomUUID().toString()
        Api.disarmSession(sid, reqId, pin)
        resetSession()
        update {
            it.copy(
                phase = Phase.IDLE, busy = false, pinError = null
            )
        }
        postServiceForCurrentState()
    } catch (e: ApiException) {
        // A pin mismatch is reported only when a pin was actually sent.
        if (pin != null && e.code == "invalid_pin") {
            update { it.copy(busy = false, pinError = appContext.getString(R.string.err_pin_mismatch)) }
            // The check-in tick resumes only if a deadline is still pending.
            if (checkinDeadlineMs != null) startCheckinTick()
        } else {
            update {
                it.copy(
                    busy = false,
                    error = appContext.getString(R.string.err_disarm)
                )
            }
            // On invalid_state the tick stays stopped and the state is resynced from the server
            // instead.
            if (e.code != "invalid_state" && checkinDeadlineMs != null) startCheckinTick()
            if (e.code == "invalid_state") resyncFromServer()
        }
    } catch (_: Exception) {
        update {
            it.copy(
                busy = false,
                error = appContext.getString(R.string.err_disarm)
            )
        }
        if (checkinDeadlineMs != null) startCheckinTick()
    }
}
