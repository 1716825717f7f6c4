/*
 * Signs in with the trimmed email and works out a greeting name. It then moves the session to IDLE
 * before registering push tokens and querying recovery, and any failure clears busy and sets
 * error.
 */
package com.selvinex.guardian

internal suspend fun signInAction(email: String, password: String) {
    try {
        val res = Api.signIn(email.trim(), password)
        val name = res.displayName
            ?: res.email.substringBefore('@').replaceFirstChar { it.uppercase() }
        Api.setDisplayName(name)
        SessionController.update { it.copy(greetingName = name, phase = Phase.IDLE, busy = false, error = null) }
        PushTokens.registerAsync(SessionController.appContext, force = true)
        SessionController.queryRecovery()
    } catch (e: ApiException) {
        SessionController.update { it.copy(busy = false, error = e.message) }
    } catch (e: Exception) {
        SessionController.update { it.copy(busy = false, error = SessionController.appContext.getString(R.string.err_signin_failed)) }
    }
}
