package com.selvinex.guardian

suspend fun addAngel(trimmed: String) {
    try {
        val angelId = Api.createAngel(trimmed)
        // Uses the id just created. If this call fails, the angel already exists but no invite
        // link is stored.
        val url = Api.inviteAngel(angelId)
        SessionController.update {
            it.copy(addingAngel = false, angelInviteLink = url, angelEmail = trimmed)
        }
    } catch (e: ApiException) {
        SessionController.update {
            it.copy(
                angelError = SessionController.angelError(
                    e,
                    SessionController.appContext.getString(R.string.err_angel_add),
                ),
                addingAngel = false,
            )
        }
    } catch (e: Exception) {
        SessionController.update {
            it.copy(
                angelError = SessionController.appContext.getString(R.string.err_angel_add),
                addingAngel = false,
            )
        }
    }
    // Reloads on every outcome, so an angel created before a failed invite still appears.
    SessionController.loadAngels()
}
