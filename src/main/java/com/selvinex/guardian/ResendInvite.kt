package com.selvinex.guardian

/**
 * Kirim-ulang undangan angel yang statusnya "pending" (tombol Resend di kartu
 * Inner Circle). Sukses → link undangan + nama disimpan untuk dibagikan.
 * Ditolak API → pesan error lalu daftar angel dimuat ulang.
 */
suspend fun SessionController.resendInvite(
    angelId: String,
    name: String,
) {
    try {
        val url = Api.inviteAngel(angelId)
        update { it.copy(angelActionBusy = false,
            pendingInviteUrl = url,
            pendingInviteName = name) }
    } catch (e: ApiException) {
        update { it.copy(angelActionBusy = false,
            myAngelsError = angelError(e, appContext.getString(R.string.err_angel_invite))) }
        // Only an API rejection reloads the angel list. Other failures just show the generic
        // invite error and leave the list as is.
        loadAngels()
    } catch (e: Exception) {
        update { it.copy(angelActionBusy = false,
            myAngelsError = appContext.getString(R.string.err_angel_invite)) }
    }
}
