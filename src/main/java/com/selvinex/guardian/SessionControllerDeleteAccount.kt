package com.selvinex.guardian

/**
 * Account deletion with password and OTP code, then wipes local state.
 * On failure surfaces a specific error worth acting on.
 */
internal suspend fun SessionController.deleteAccountAction(password: String?, otpCode: String?) {
    try {
        Api.deleteAccount(password, otpCode)
        // Local state is wiped only after the server call returns; a thrown deletion leaves local
        // data intact.
        wipeEverythingLocal()
    } catch (e: ApiException) {
        val generic = when {
            // Offline is reported for code client_offline or HTTP status 0.
            e.code == Api.OFFLINE_CODE || e.status == 0 -> appContext.getString(R.string.err_offline)
            // The server message is shown unless it is blank or the code is internal.
            e.message.isNotBlank() && e.code != "internal" -> e.message
            else -> appContext.getString(R.string.err_delete_failed)
        }
        update { it.copy(deleteBusy = false, deleteError = generic) }
    } catch (_: Exception) {
        update { it.copy(deleteBusy = false, deleteError = appContext.getString(R.string.err_delete_failed)) }
    }
}
