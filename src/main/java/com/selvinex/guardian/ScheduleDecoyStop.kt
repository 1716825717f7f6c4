package com.selvinex.guardian

import kotlinx.coroutines.delay

/**
 * Menunggu sampai [decoyUntilMs] (langsung kalau sudah lewat), lalu
 * mengakhiri mode decoy.
 */
suspend fun SessionController.runDecoyStop(decoyUntilMs: Long) {
    // Example: until 5000 ms and now 8000 ms gives −3000, clamped to 0.
    val delayMs = (decoyUntilMs - System.currentTimeMillis()).coerceAtLeast(0L)
    delay(delayMs)
    endDecoyNow(true)
}
