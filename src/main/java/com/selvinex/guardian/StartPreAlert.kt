/*
 * Runs a ten-second countdown, publishing whole seconds left to session state every 250 ms, then
 * fires the trigger unless cancelled first.
 */
package com.selvinex.guardian

import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateProperty", "VariableNaming")
internal suspend fun CoroutineScope.startPreAlertJob(triggerType: String) {
  var remainingMs = 10_000L
  while (remainingMs > 0 && isActive) {
    // Snapshot the value so the lambda doesn't capture a mutable var.
    val r = remainingMs
    // Rounds up, so 9750 ms shows 10 and 250 ms shows 1.
    SessionController.update { it.copy(preAlertSecondsLeft = ceil(r.toDouble() / 1_000.0).toInt()) }
    delay(250)
    remainingMs -= 250
  }
  if (isActive) SessionController.fireTrigger(triggerType)
}
