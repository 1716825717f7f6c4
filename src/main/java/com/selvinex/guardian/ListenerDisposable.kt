package com.selvinex.guardian

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * A [DisposableEffectResult] for the one [VoiceListener] this screen holds —
 * on dispose it clears the shared reference and stops the listener.
 */
class ListenerDisposable(
    val listenerRef: MutableState<VoiceListener?>,
    val listener: VoiceListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Clearing the reference first keeps readers of it from reaching a listener that is being
        // stopped.
        listenerRef.value = null; listener.stop()
    }
}
