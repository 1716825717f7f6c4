/*
 * Sends the change to the server first, and only when that call succeeds updates the local
 * CallNumberStore and the session state with a saved or removed note. A failure at any step clears
 * callNumberBusy and sets callNumberError, and the rest of the state keeps its earlier value.
 */
package com.selvinex.guardian

/** clearing=true removes the call number, false saves [normalized]. */
internal suspend fun setCallNumberAction(clearing: Boolean, normalized: String) {
    try {
        Api.setCallNumber(if (clearing) null else normalized)
        val ctx = SessionController.appContext
        if (clearing) CallNumberStore.clear(ctx) else CallNumberStore.set(ctx, normalized)
        SessionController.update {
            it.copy(callNumber = if (clearing) null else normalized, callNumberBusy = false, callNumberNote = if (clearing) SessionController.appContext.getString(R.string.err_call_number_removed) else SessionController.appContext.getString(R.string.err_call_number_saved))
        }
    } catch (e: ApiException) {
        // An ApiException's message is shown as it is, while any other exception gets a generic
        // save-failed string.
        SessionController.update { it.copy(callNumberBusy = false, callNumberError = e.message) }
    } catch (e: Exception) {
        SessionController.update { it.copy(callNumberBusy = false, callNumberError = SessionController.appContext.getString(R.string.err_save_failed)) }
    }
}
