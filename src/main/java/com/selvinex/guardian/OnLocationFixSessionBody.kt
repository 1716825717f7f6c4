package com.selvinex.guardian

import android.location.Location

// Live fix: send the point, persist nextSeq, then count it; a failure only flags the send error.
private suspend fun SessionController.onLocationFixSession(sid: String, key: Crypto.SessionKey, seq: Int, loc: Location) {
    try {
        sendPoint(sid, key, seq, loc)
        // Reached only if sendPoint returns; a throw leaves both the stored seq and pointsSent
        // unchanged.
        SessionStore.updateSeq(appContext, nextSeq.get())
        update { it.copy(pointsSent = it.pointsSent + 1, lastFixAt = System.currentTimeMillis(), sendFailed = false) }
    } catch (e: Exception) {
        // Only sendFailed is set here.
        update { it.copy(sendFailed = true) }
    }
}
