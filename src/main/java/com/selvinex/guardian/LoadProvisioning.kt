/*
 * Stores fetched provisioning in session state; a failed or null fetch leaves it unchanged.
 */
package com.selvinex.guardian

suspend fun SessionController.loadProvisioningAction() {
    val p = try { Api.fetchProvisioning() } catch (_: Exception) { null }
    if (p != null) update { it.copy(provisioning = p) }
}
