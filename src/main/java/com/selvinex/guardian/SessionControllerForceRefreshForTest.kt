/*
 * Forces a session refresh, reads the session expiry before and after it, and stores either both
 * times or a failure message as a debug note in state.
 */
package com.selvinex.guardian

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * DIAGNOSTIC: force a session refresh and show the expiry before and after.
 */
internal suspend fun SessionController.forceRefreshForTestAction() {
    val before = Api.sessionExpiryMs()
    // A thrown exception counts as failure, the same as a false result.
    val ok = runCatching { Api.forceRefresh() }.getOrDefault(false)
    val after = Api.sessionExpiryMs()
    val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
    val msg = if (ok) {
        appContext.getString(R.string.err_refresh_ok, fmt.format(Date(before)), fmt.format(Date(after)))
    } else {
        appContext.getString(R.string.err_refresh_failed)
    }
    update { it.copy(debugRefreshNote = msg) }
}
