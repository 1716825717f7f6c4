/*
 * Asks the server to send a one-time code to addr for the delete flow, clearing deleteBusy
 * whatever happens. Success sets a note and deleteCodeSent, and failure sets deleteError.
 */
package com.selvinex.guardian

internal suspend fun runRequestDeleteCode(addr: String) {
    try {
        // deleteCodeSent becomes true only when this call returns without throwing.
        Api.requestOtp(addr)
        SessionController.update {
            it.copy(
                deleteBusy = false,
                deleteNote = SessionController.appContext.getString(R.string.err_code_sent_note),
                deleteCodeSent = true
            )
        }
    } catch (e: ApiException) {
        // Either the offline code or a status of 0 gives the offline message, while any other API
        // error gives the generic send failure.
        val msg = if (e.code == Api.OFFLINE_CODE || e.status == 0) {
            SessionController.appContext.getString(R.string.err_offline)
        } else {
            SessionController.appContext.getString(R.string.err_code_send)
        }
        SessionController.update { it.copy(deleteBusy = false, deleteError = msg) }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                deleteBusy = false,
                deleteError = SessionController.appContext.getString(R.string.err_code_send)
            )
        }
    }
}
