/*
 * Tests Api's retry and error mapping against the backend stub under Robolectric. One test
 * installs tokens the server rejects and checks that a call refreshes and retries once, and that
 * busy auth answers keep the stored sign-in. The other checks how error answers become the code,
 * message and status of ApiException.
 */
package com.selvinex.guardian

import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.locked
import com.selvinex.guardian.TestEnv.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Api.kt: refresh on an auth failure and the mapping of error answers. */
@RunWith(RobolectricTestRunner::class)
class ApiRulesTest {
    @Before fun setUp() = TestEnv.freshProcess()

    /**
     * Runs block and returns the ApiException it throws. If block finishes normally, the
     * AssertionError is not caught here and fails the test.
     */
    private fun failure(block: () -> Unit): ApiException =
        try { block(); throw AssertionError("no ApiException") } catch (e: ApiException) { e }

    @Test fun aRejectedTokenIsRefreshedAndTheCallRetriedOnce() {
        val u = account()
        signIn(u)
        val saved = AuthStore.load(TestEnv.app)!!
        assertEquals(saved.expiresAtMs, SessionController.state.value.sessionExpiryMs)
        // The client still trusts its token, but the server no longer accepts it.
        Api.restoreSession(saved.accessToken.dropLast(4) + "AAAA", saved.refreshToken, System.currentTimeMillis() + 3_600_000, null, u.id)
        // The call succeeds after a refresh: the refresh token has changed, and Api now uses the
        // newly saved access token.
        assertTrue(Api.fetchAngels().isEmpty())
        val now = AuthStore.load(TestEnv.app)!!
        assertNotEquals(saved.refreshToken, now.refreshToken)
        assertEquals(now.accessToken, Api.currentAccessToken())
        // An overloaded auth server (5xx, 429) keeps the account signed in; the next try recovers.
        try {
            for (busy in listOf(503, 429)) {
                // authBusyStatus makes the stub's auth endpoint answer 503, then 429. The finally
                // block resets it.
                locked { authBusyStatus = busy }
                Api.restoreSession("not-a-jwt", now.refreshToken, System.currentTimeMillis() + 3_600_000, null, u.id)
                // With the refresh failing, the original 401 surfaces, and the saved refresh token
                // is kept instead of cleared.
                assertEquals(401, failure { Api.fetchAngels() }.status)
                assertEquals(now.refreshToken, AuthStore.load(TestEnv.app)?.refreshToken)
            }
        } finally {
            locked { authBusyStatus = null }
        }
        // Once the stub answers normally again, the same refresh token works.
        assertTrue(Api.fetchAngels().isEmpty())
    }

    @Test fun errorAnswersMapToCodeMessageAndStatus() {
        val u = account()
        signIn(u)
        // Each endpoint kind yields its own error shape: the PIN gate, an RPC with an unknown id,
        // the auth endpoint, and a revoke with a malformed id, whose message is replaced by
        // err_api_stale_ref.
        val gate = failure { Api.sessionsGate("0000") }
        assertEquals(listOf("invalid_pin", "Wrong PIN", 403), listOf(gate.code, gate.message, gate.status))
        val rpc = failure { Api.triggerSession("7d0e3c8e-0000-4000-8000-000000000000", "manual", "k") }
        assertEquals(listOf("not_found", 404), listOf(rpc.code, rpc.status))
        val auth = failure { Api.signIn(u.email, "nope") }
        assertEquals(listOf("invalid_grant", "Invalid login credentials", 400), listOf(auth.code, auth.message, auth.status))
        val stale = failure { Api.guardianRevoke("not-an-id") }
        assertEquals(listOf("invalid_request", TestEnv.app.getString(R.string.err_api_stale_ref), 400), listOf(stale.code, stale.message, stale.status))
        Api.clearSession()
        val out = failure { Api.fetchAngels() }
        assertEquals(listOf("unauthenticated", 401), listOf(out.code, out.status))
        assertTrue(Api.hasPinsSet())
    }
}
