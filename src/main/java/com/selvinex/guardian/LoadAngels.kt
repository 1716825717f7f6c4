/*
 * Fetches the angel list, maps each row to a UI entry that also records whether a phone number is
 * stored locally for that angel, and then publishes the list.
 */
package com.selvinex.guardian

suspend fun SessionController.loadAngelsAction() {
    try {
        val rows = Api.fetchAngels()
        val ui = rows.map { row ->
            AngelContactUi(
                angelId = row.id,
                displayName = row.displayName,
                hasPhone = AngelContactStore.hasPhone(appContext, row.id),
                status = row.status,
            )
        }
        update { it.copy(myAngels = ui, myAngelsBusy = false) }
    } catch (_: Exception) {
        // The previous myAngels list is kept on failure.
        update { it.copy(myAngelsBusy = false, myAngelsError = appContext.getString(R.string.err_angels_load)) }
    }
}
