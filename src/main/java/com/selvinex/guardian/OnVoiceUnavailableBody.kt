package com.selvinex.guardian

// Listener could not start: reset the hit count and record why.
internal fun SessionController.onVoiceUnavailableJob(r: VoiceListener.Reason) {
    // Zeroes voiceHits so no earlier count remains alongside the unavailable reason.
    update { it.copy(voiceHits = 0, voiceUnavailable = r) }
}
