package com.selvinex.guardian

import android.location.Location

// Live fix: send the point, persist nextSeq, then count it; a failure only flags the stream error.
internal suspend fun SessionController.onLocationFixSession(sid: String, key: Crypto.SessionKey, seq: Int, loc: Location) {
    try {
        sendPoint(sid, key, seq, loc)
        // Reached only if sendPoint returns; a throw leaves both the stored seq and pointsSent
        // unchanged.
        SessionStore.updateSeq(appContext, nextSeq.get())
        update { it.copy(pointsSent = it.pointsSent + 1, lastFixEpochMs = System.currentTimeMillis(), streamError = false) }
    } catch (e: Exception) {
        // Only streamError is set here.
        update { it.copy(streamError = true) }
    }
}
