package com.selvinex.guardian

suspend fun loadGuardianships() {
    // Failures are ignored and the previous list stays in place.
    runCatching { Api.fetchMyGuardianships() }
        .onSuccess { rows -> update { it.copy(myGuardianships = rows) } }
}
