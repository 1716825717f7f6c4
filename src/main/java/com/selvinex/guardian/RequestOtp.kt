package com.selvinex.guardian

/**
 * Meminta kode OTP ke [addr].
 *
 *  - sukses → `onOtpSent`.
 *  - `isEnumerationSilence` → diperlakukan sama dengan sukses (`onOtpSent`).
 *  - lainnya → pesan error, tetap di step 1.
 */
suspend fun SessionController.sendOtp(
    addr: String,
) {
    try {
        Api.requestOtp(addr)
        onOtpSent(addr)
    } catch (e: ApiException) {
        // An enumeration-silence rejection takes the same path as success, so the user sees no
        // difference between the two.
        if (isEnumerationSilence(e)) onOtpSent(addr)
        else update { it.copy(busy = false,
            error = otpSendError(e)) }
    } catch (e: Exception) {
        update { it.copy(busy = false,
            error = appContext.getString(R.string.err_code_send)) }
    }
}
