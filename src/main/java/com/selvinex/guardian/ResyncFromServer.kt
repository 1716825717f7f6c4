package com.selvinex.guardian

/**
 * Resume: lanjutkan dari state server (sumber kebenaran). Tidak ada sesi live
 * → reset sesi dan kembali ke IDLE; ada → `recoveryResume`.
 */
suspend fun SessionController.resyncFromServerAction() {
    try {
        val l = Api.fetchLiveSession()
        if (l == null) {
            // The server state decides: with no live session there, the local session is discarded
            // and the phase returns to IDLE.
            resetSession()
            update { d -> d.copy(phase = Phase.IDLE,
                    error = null) }
            postServiceForCurrentState()
        } else {
            recoveryResume(l)
        }
    } catch (_: Exception) {
        // error jaringan/server diabaikan; state lokal dibiarkan apa adanya
    }
}
