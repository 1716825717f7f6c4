/*
 * Submits a PIN with a fresh random UUID, then either ends the session in shared state or restores
 * the active notification and shows an error.
 */
package com.selvinex.guardian

import java.util.UUID

@Suppress("UnusedPrivateProperty", "VariableNaming")
internal suspend fun runSubmitPin(route: String, sid: String, pin: String) {
  try {
    val resp = Api.pinRoute(route, sid, pin, UUID.randomUUID().toString())
    SessionController.enterPostActionDecoy()
    // Read after enterPostActionDecoy has run, so the session service stops only when no decoy is
    // active.
    val decoyWaits = SessionController._state.value.decoyActive
    if (!decoyWaits) SessionController.stopSessionService()
    SessionController.update {
      it.copy(
        phase = Phase.ENDED, busy = false, pinError = null, endedAtIso = resp.endedAt,
      )
    }
  } catch (e: ApiException) {
    SessionController.restoreActiveNotification()
    // invalid_pin shows the localized mismatch text; other API errors show their own message.
    val msg = if (e.code == "invalid_pin") SessionController.appContext.getString(R.string.err_pin_mismatch) else e.message
    SessionController.update { it.copy(busy = false, pinError = msg) }
  } catch (e: Exception) {
    SessionController.restoreActiveNotification()
    SessionController.update {
      it.copy(busy = false, pinError = SessionController.appContext.getString(R.string.err_generic_retry))
    }
  }
}
