/*
 * Refreshes guardianships in session state; a failed fetch leaves the state unchanged.
 */
package com.selvinex.guardian

internal suspend fun loadGuardianHomeAngels() {
    runCatching { Api.fetchMyGuardianships() }
        .onSuccess { rows -> SessionController.update { it.copy(guardianships = rows) } }
}
