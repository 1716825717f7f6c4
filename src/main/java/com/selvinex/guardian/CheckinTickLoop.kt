package com.selvinex.guardian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Ticks the check-in and the clock every second while the session is ARMED, CHECKIN_GRACE or PRE_ALERT. */
internal suspend fun CoroutineScope.checkinTickLoop() {
    while (isActive) {
        val p = SessionController._state.value.phase
        // The phase is re-read every tick, so leaving these phases ends the loop without
        // cancelling it.
        if (p != Phase.ARMED && p != Phase.CHECKIN_GRACE && p != Phase.PRE_ALERT) break
        SessionController.tickCheckin()
        SessionController.bumpClock()
        delay(1000)
    }
}
