package com.selvinex.guardian

internal suspend fun setPinsAction(password: String?, safePin: String, duressPin: String, newPassword: String?) {
    try {
        // pinsAlreadySet becomes true only after the server accepts the pins; a failure leaves it
        // unchanged.
        Api.setPins(password, safePin, duressPin, newPassword = newPassword)
        SessionController.update {
            it.copy(pinsAlreadySet = true)
        }
        SessionController.update { it.copy(pinSetupBusy = false, pinSetupError = null, pinSetupDone = true) }
    } catch (e: ApiException) {
        // pinSetupBusy is cleared on every path.
        SessionController.update { it.copy(pinSetupBusy = false, pinSetupError = e.message) }
    } catch (e: Exception) {
        SessionController.update { it.copy(pinSetupBusy = false, pinSetupError = SessionController.appContext.getString(R.string.err_pins_save)) }
    }
}
