package com.selvinex.guardian

/**
 * Eksplisit meminta kode guardian ke alamat yang diisi user lewat `Api.requestOtp`.
 *
 * Sukses → catatan netral `err_code_sent_note`. Tidak navigasi ke screen kode.
 * Gagal → pesan error di field auth.
 */
suspend fun SessionController.requestGuardianCode(addr: String) {
    // Every branch clears guardianBusy, so the spinner stops whether the send succeeds, the API
    // rejects it, or anything else fails.
    try {
        Api.requestOtp(addr)
        update { it.copy(guardianBusy = false,
            guardianCodeNote = appContext.getString(R.string.err_code_sent_note)) }
    } catch (e: ApiException) {
        update { it.copy(guardianBusy = false,
            guardianError = otpSendError(e)) }
    } catch (e: Exception) {
        update { it.copy(guardianBusy = false,
            guardianError = appContext.getString(R.string.err_code_send)) }
    }
}
