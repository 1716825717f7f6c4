/*
 * Verifies an OTP code, then stores a display name, stops the resend cooldown, resets sign-in
 * state to idle, re-registers push and queries recovery; failures only set error.
 */
package com.selvinex.guardian

@Suppress("UnusedPrivateProperty", "VariableNaming")
internal suspend fun submitOtp(inFlightEmail: String, code: String) {
  try {
    val body = Api.verifyOtp(inFlightEmail, code)
    val derivedName = body.displayName
      ?: body.email.substringBefore('@').replaceFirstChar { it.uppercase() }
    Api.setDisplayName(derivedName)
    // Cancelling the job stops the countdown from writing otpResendSecondsLeft after it is reset
    // to 0 below.
    SessionController.otpCooldownJob?.cancel()
    SessionController.otpCooldownJob = null
    SessionController.update {
      it.copy(
        phase = Phase.IDLE, busy = false, error = null, greetingName = derivedName,
        otpSent = false, otpEmail = "", otpResendSecondsLeft = 0, otpNote = null,
      )
    }
    // Sign-in succeeded — re-register the push token for the signed-in account.
    PushTokens.registerAsync(SessionController.appContext, true)
    SessionController.queryRecovery()
  } catch (e: ApiException) {
    SessionController.update { it.copy(busy = false, error = SessionController.otpVerifyError(e)) }
  } catch (e: Exception) {
    SessionController.update {
      it.copy(busy = false, error = SessionController.appContext.getString(R.string.err_code_wrong_retry))
    }
  }
}
