package com.selvinex.guardian

suspend fun SessionController.loadPinStateAction() {
    // Any exception reports pins as already set.
    val set = try { Api.hasPinsSet() } catch (_: Exception) { true }
    // Fail open on transient fetch errors.
    update { it.copy(pinsAlreadySet = set) }
}
