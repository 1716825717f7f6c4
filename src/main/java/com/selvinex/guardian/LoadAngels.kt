package com.selvinex.guardian

suspend fun loadAngels() {
    try {
        val rows = Api.fetchAngels()
        val ui = rows.map { row ->
            AngelContactUi(
                id = row.id,
                displayName = row.displayName,
                hasPhone = AngelContactStore.hasPhone(appContext, row.id),
                status = row.status,
            )
        }
        update { it.copy(availableAngels = ui, angelsLoading = false) }
    } catch (_: Exception) {
        // The previous availableAngels list is kept on failure.
        update { it.copy(angelsLoading = false, angelsError = appContext.getString(R.string.err_angels_load)) }
    }
}
