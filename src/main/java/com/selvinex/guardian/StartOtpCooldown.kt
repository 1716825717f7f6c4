/*
 * Counts the shared OTP resend cooldown down by one each second until it reaches zero or the
 * coroutine is cancelled.
 */
package com.selvinex.guardian

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Suppress("UnusedPrivateProperty", "VariableNaming")
internal suspend fun CoroutineScope.runOtpCooldown() {
  while (isActive && SessionController._state.value.otpResendSecondsLeft > 0) {
    delay(1_000)
    SessionController.update { it.copy(otpResendSecondsLeft = (it.otpResendSecondsLeft - 1).coerceAtLeast(0)) }
  }
}
