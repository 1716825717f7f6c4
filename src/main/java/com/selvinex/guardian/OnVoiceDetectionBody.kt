package com.selvinex.guardian

// While armed or in check-in grace: buzz, then record the hit count and its time.
internal suspend fun SessionController.onVoiceDetectionJob(count: Int) {
    val p = _state.value.phase
    // Detections in any other phase change neither haptics nor state.
    if (p == Phase.ARMED || p == Phase.CHECKIN_GRACE) {
        Haptics.voiceHit(appContext, count)
        // Set to count, not incremented.
        update { it.copy(voiceHits = count, voiceHitAtMs = System.currentTimeMillis()) }
    }
}
