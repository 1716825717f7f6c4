/*
 * Calls Api.checkinGraceEnter for the session id; any exception reaches the caller.
 */
package com.selvinex.guardian

internal suspend fun tickCheckin(sessionId: String) {
  Api.checkinGraceEnter(sessionId)
}
