package com.selvinex.guardian

/**
 * Asks the server for a live session. If one is active AND we are idle, swings into
 * RECOVERY so the recovery screen shows.
 */
suspend fun queryRecoveryAction() {
    try {
        val live = Api.fetchLiveSession()
        // Switch only from IDLE, so a session already in progress on this device is not
        // overridden; the phase is checked inside the update, so a session armed meanwhile wins.
        if (live != null) {
            SessionController.update {
                if (it.phase == Phase.IDLE) it.copy(phase = Phase.RECOVERY, recovery = live) else it
            }
        }
    } catch (_: Exception) {
        // Offline / transient — ignored.
    }
}
