package com.selvinex.guardian

import android.location.Location

// Decoy stream: send the point and persist the decoy seq; failures are ignored.
internal suspend fun SessionController.onLocationFixDecoy(d: SessionController.DecoyStream, seq: Int, loc: Location) {
    try {
        sendPoint(d.sessionId, d.key, seq, loc)
        // Skipped when sendPoint throws, so the stored seq advances only after a successful send.
        DecoyStore.updateSeq(appContext, d.nextSeq.get())
    } catch (_: Exception) {
    }
}
