package com.selvinex.guardian

/** Fire a single trigger by running the trigger loop. */
internal suspend fun SessionController.fireTriggerAction(sid: String, triggerType: String) {
    // Suspends until runTriggerLoop returns; its exceptions reach the caller uncaught.
    runTriggerLoop(sid, triggerType, null)
}
