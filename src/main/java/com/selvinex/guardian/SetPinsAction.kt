package com.selvinex.guardian

internal suspend fun setPinsAction(password: String, safePin: String, duressPin: String, newPassword: String) {
    try {
        // pinsConfigured becomes true only after the server accepts the pins; a failure leaves it
        // unchanged.
        Api.setPins(password, safePin, duressPin, newPassword = newPassword)
        SessionController.update {
            it.copy(pinsConfigured = true)
        }
        SessionController.update { it.copy(setupBusy = false, setupErr = null, setupDone = true) }
    } catch (e: ApiException) {
        // setupBusy is cleared on every path.
        SessionController.update { it.copy(setupBusy = false, setupErr = e.message) }
    } catch (e: Exception) {
        SessionController.update { it.copy(setupBusy = false, setupErr = SessionController.appContext.getString(R.string.err_pins_save)) }
    }
}
