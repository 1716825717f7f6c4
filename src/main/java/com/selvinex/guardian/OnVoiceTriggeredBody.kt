package com.selvinex.guardian

// Voice-keyword auto-trigger. Armed → pre-alert; in check-in grace →
// fire immediately. Any other phase → ignore.
internal suspend fun SessionController.onVoiceTriggeredJob() {
    when (_state.value.phase) {
        Phase.ARMED -> {
            // The hit count is zeroed before either path begins.
            update { it.copy(voiceHits = 0) }
            startPreAlert("voice")
        }
        Phase.CHECKIN_GRACE -> {
            update { it.copy(voiceHits = 0) }
            fireTrigger("voice")
        }
        else -> Unit
    }
}
