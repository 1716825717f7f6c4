package com.selvinex.guardian

import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Counts down 5 s in 250 ms steps, publishing the whole seconds left, then runs the SOS chain if still active. */
internal suspend fun CoroutineScope.instaSosCountdown() {
    var remaining = 5000L
    while (remaining > 0 && isActive) {
        val r = remaining
        // Seconds round up, e.g. 4750 ms shows 5 and 250 ms shows 1, so 0 is never published.
        SessionController.update { it.copy(sosCountdownSecondsLeft = ceil(r / 1000.0).toInt()) }
        delay(250)
        remaining -= 250
    }
    // Cancelling during the countdown skips the SOS chain.
    if (isActive) SessionController.runInstaSosChain()
}
