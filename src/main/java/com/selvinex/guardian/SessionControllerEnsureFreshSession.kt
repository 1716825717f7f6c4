package com.selvinex.guardian

// Refreshes the session token when needed; any failure is ignored.
internal suspend fun SessionController.ensureFreshSessionAction() {
    // Errors are swallowed, so callers never see a refresh failure.
    runCatching { Api.ensureFresh() }
}
