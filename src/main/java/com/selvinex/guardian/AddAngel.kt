/*
 * Creates an angel under the given name, then requests an invite link for the new id. The link and
 * name are stored as a pending invite, failures set myAngelsError instead, and loadAngels runs
 * afterwards.
 */
package com.selvinex.guardian

suspend fun addAngelAction(trimmed: String) {
    try {
        val angelId = Api.createAngel(trimmed)
        // This runs only once creation has returned an id. If this call throws, no pending invite
        // is stored.
        val url = Api.inviteAngel(angelId)
        SessionController.update {
            it.copy(angelActionBusy = false, pendingInviteUrl = url, pendingInviteName = trimmed)
        }
    } catch (e: ApiException) {
        SessionController.update {
            it.copy(
                myAngelsError = SessionController.angelError(
                    e,
                    SessionController.appContext.getString(R.string.err_angel_add),
                ),
                angelActionBusy = false,
            )
        }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                myAngelsError = SessionController.appContext.getString(R.string.err_angel_add),
                angelActionBusy = false,
            )
        }
    }
    SessionController.loadAngels()
}
