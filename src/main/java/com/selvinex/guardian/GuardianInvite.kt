/*
 * Sends a guardian invite for an angel, authenticated by either a one-time code or a password,
 * then stores a success note or a mapped error message in session state, clears guardianBusy, and
 * reloads guardianships afterwards.
 */
package com.selvinex.guardian

suspend fun SessionController.guardianInvite(
    usingCode: Boolean,
    angelId: String,
    addr: String,
    otpCode: String,
    password: String,
) {
    try {
        if (usingCode) {
            Api.guardianInvite(angelId = angelId, email = addr, password = null, otpCode = otpCode)
        } else {
            Api.guardianInvite(angelId = angelId, email = addr, password = password)
        }

        update { it.copy(
            guardianBusy = false,
            guardianNote = appContext.getString(R.string.guardian_note_invite_sent),
            guardianInviteDone = true,
        ) }
    } catch (e: ApiException) {
        val msg = when {
            // Map the failure to a user-facing message.
            e.code == Api.OFFLINE_CODE || e.status == 0 -> appContext.getString(R.string.err_offline)
            // This must stay above the plain 401 case, so that a rejected one-time code gets its
            // own message instead of the wrong-password one.
            e.status == 401 && usingCode -> appContext.getString(R.string.err_guardian_code_wrong)
            e.status == 401 -> appContext.getString(R.string.err_guardian_password_wrong)
            e.status == 409 -> appContext.getString(R.string.err_guardian_already)
            e.status == 429 -> appContext.getString(R.string.err_guardian_too_many_invites)
            // Server text is shown only when it is non-blank and its code is not internal;
            // otherwise the generic invite error applies.
            e.message.isNotBlank() && e.code != "internal" -> e.message
            else -> appContext.getString(R.string.err_guardian_invite)
        }
        update { it.copy(guardianBusy = false, guardianError = msg) }
    } catch (_: Exception) {
        update { it.copy(guardianBusy = false, guardianError = appContext.getString(R.string.err_guardian_invite)) }
    }

    loadGuardianships()
}
