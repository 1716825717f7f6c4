package com.selvinex.guardian

/**
 * Asks the server for a live session. If one is active AND we are idle, swings into
 * RECOVERY so the recovery screen shows.
 */
suspend fun queryRecoveryAction() {
    try {
        val live = Api.fetchLiveSession()
        // Switch only from IDLE, so a session already in progress on this device is not
        // overridden.
        if (live != null && SessionController.state.value.phase == Phase.IDLE) {
            SessionController.update {
                it.copy(phase = Phase.RECOVERY, recovery = live)
            }
        }
    } catch (_: Exception) {
        // Offline / transient — ignored.
    }
}
