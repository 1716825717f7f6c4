package com.selvinex.guardian

/**
 * Memperpanjang deadline check-in sesi [sid] ke [iso] di server. Deadline yang
 * dikonfirmasi server dipakai; kalau server tidak mengembalikan apa-apa, [iso]
 * yang dipakai. Sesi kembali ke ARMED, disimpan, dan tick check-in dijalankan.
 */
suspend fun SessionController.respondCheckinExtend(
    sid: String,
    iso: String,
) {
    try {
        val confirmed = Api.checkinExtend(sid, iso)
        // A null reply falls back to the requested iso, so the deadline and checkinDeadlineIso always
        // hold the same value.
        val until = confirmed ?: iso
        checkinDeadlineMs = parseIsoMs(until)
        update {
            it.copy(
                phase = Phase.ARMED,
                busy = false,
                checkinDeadlineIso = until,
            )
        }
        bumpClock()
        persistCurrentSession("ARMED", false)
        startCheckinTick()
    } catch (_: Exception) {
        // A failed call or an unparsable date leaves phase and deadline unchanged. Only busy is
        // cleared and an error shown.
        update {
            it.copy(
                busy = false,
                error = appContext.getString(R.string.err_checkin_extend),
            )
        }
    }
}
