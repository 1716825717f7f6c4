/*
 * Robolectric tests that drive SessionController against the backend stub through the account
 * flows: sign-in by password or email code, token refresh, sign-out, account deletion, profile
 * fields and PINs. Each test starts from TestEnv.freshProcess and creates an account. It then
 * either calls signIn or calls the controller's methods directly. Results are read in three
 * places: the controller state, awaited until a predicate holds; what AuthStore has saved on the
 * device; and the server-side records reached through locked, such as the outbox of sent codes and
 * the registered push tokens.
 */
package com.selvinex.guardian

import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.await
import com.selvinex.guardian.TestEnv.locked
import com.selvinex.guardian.TestEnv.signIn
import com.selvinex.guardian.TestEnv.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1, 2, 4-8: the account. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * Runs before every test, so each one starts from TestEnv.freshProcess and not from the
     * previous test's sign-in.
     */
    @Before fun setUp() = TestEnv.freshProcess()

    @Test fun signInWithPassword() {
        val u = account("Ana")
        val s = signIn(u)
        assertEquals("Ana", s.greetingName)
        assertEquals(u.id, AuthStore.load(TestEnv.app)?.userId)
        // The push token is polled for with until, not asserted at once. Each server token record
        // pairs the user id, as its first element, with the token.
        until { locked { pushTokens.any { it.first == u.id } } }
    }

    @Test fun wrongPasswordStaysSignedOutWithTheServerMessage() {
        val u = account()
        SessionController.signIn(u.email, "nope")
        // Both conditions are needed: the attempt has finished (busy is false) and an error was
        // set.
        val s = await { !it.busy && it.error != null }
        assertEquals(Phase.SIGNED_OUT, s.phase)
        // The server's own message is placed in state unchanged.
        assertEquals("Invalid login credentials", s.error)
        assertNull(AuthStore.load(TestEnv.app))
    }

    @Test fun signInWithEmailCode() {
        val u = account("Ben")
        SessionController.requestOtp(u.email)
        // After the request, the state shows the code sent and a resend countdown above zero. A
        // resendOtp at this point therefore sends nothing, and the outbox still holds exactly one
        // message for this address.
        var s = await { it.otpSent && it.otpResendSecondsLeft > 0 }
        SessionController.resendOtp()
        assertEquals(1, locked { outbox.count { it.to == u.email } })
        // Going back to email entry clears otpSent but keeps otpEmail, so the address survives the
        // round trip.
        SessionController.backToEmailEntry()
        s = await { !it.otpSent }
        assertEquals(u.email, s.otpEmail)
        SessionController.requestOtp(u.email)
        await { it.otpSent }
        // The code entered is taken from the latest outbox message to this address, which is the
        // one from the second request.
        SessionController.verifyOtp(locked { outbox.last { it.to == u.email }.code })
        s = await { it.phase == Phase.IDLE }
        assertEquals("Ben", s.greetingName)
        assertNotNull(AuthStore.load(TestEnv.app))
    }

    @Test fun unknownAddressLooksLikeASentCode() {
        // An address with no account still ends with otpSent and no error, so the screen looks the
        // same either way.
        SessionController.requestOtp("nobody@example.org")
        val s = await { it.otpSent }
        assertNull(s.error)
    }

    @Test fun expiringTokensRefreshAndForceRefreshReports() {
        val u = account()
        // A 30-second token lifetime is short enough that ensureFreshSession refreshes the new
        // token. The finally block restores 3600 so later tests get long-lived tokens.
        locked { tokenTtlSec = 30 }
        try {
            signIn(u)
            val before = AuthStore.load(TestEnv.app)!!
            SessionController.ensureFreshSession()
            // until keeps reloading AuthStore until the access token differs from the saved one.
            // takeIf returns null while it is unchanged.
            val after = until { AuthStore.load(TestEnv.app)?.takeIf { it.accessToken != before.accessToken } }
            // A refresh also rotates the refresh token.
            assertNotEquals(before.refreshToken, after.refreshToken)
            SessionController.forceRefreshForTest()
            // forceRefreshForTest reports through debugRefreshNote, and only its "Refreshed"
            // prefix is checked.
            val note = await { it.debugRefreshNote?.startsWith("Refreshed") == true }.debugRefreshNote
            assertNotNull(note)
        } finally {
            locked { tokenTtlSec = 3600 }
        }
    }

    @Test fun aRefreshThatCannotSucceedSignsOutOrBlocksALiveSession() {
        val u = account()
        signIn(u)
        // The account is armed first because the same failed refresh is reported differently while
        // a session is live.
        SessionController.arm(null)
        await { it.phase == Phase.ARMED }
        // The server refuses the token and the refresh token is no longer valid.
        val rt = AuthStore.load(TestEnv.app)!!.refreshToken
        // The access token is one the server refuses, but its far expiry keeps the client trusting
        // it. The refresh token is one the server does not know.
        Api.restoreSession("not-a-jwt", rt + "-gone", System.currentTimeMillis() + 3_600_000, null, u.id)
        SessionController.loadPinState()
        var s = await { it.error == TestEnv.app.getString(R.string.err_login_expired_live) }
        // While armed, the phase stays ARMED and only err_login_expired_live is set.
        assertEquals(Phase.ARMED, s.phase)
        // resetSession plus forcing phase IDLE leaves no live session. The next loadPinState then
        // signs out with err_session_expired and clears the saved sign-in.
        SessionController.resetSession()
        SessionController.update { it.copy(phase = Phase.IDLE) }
        SessionController.loadPinState()
        s = await { it.phase == Phase.SIGNED_OUT }
        assertEquals(TestEnv.app.getString(R.string.err_session_expired), s.error)
        assertNull(AuthStore.load(TestEnv.app))
    }

    @Test fun signOutClearsSignInAndPushToken() {
        val u = account()
        signIn(u)
        // The test waits for the token to appear first; otherwise the later none-check could pass
        // only because registration had not happened yet.
        until { locked { pushTokens.any { it.first == u.id } } }
        SessionController.signOut()
        // Phase and AuthStore are checked without waiting, while removal of the push token on the
        // server is polled for.
        assertEquals(Phase.SIGNED_OUT, SessionController.state.value.phase)
        assertNull(AuthStore.load(TestEnv.app))
        until { locked { pushTokens.none { it.first == u.id } } }
    }

    @Test fun deleteAccountWithEmailCode() {
        val u = account()
        signIn(u)
        SessionController.openDeleteAccount()
        // The delete screen offers the email-code route for this account.
        assertTrue(SessionController.state.value.deleteCanUseCode)
        SessionController.requestDeleteCode()
        await { it.deleteCodeSent && !it.deleteBusy }
        // A call number is stored beforehand to check that deletion also clears CallNumberStore.
        CallNumberStore.set(TestEnv.app, "+15550001111")
        // No password is given: the code from the latest mail to this address authorizes the
        // deletion.
        SessionController.deleteAccount(null, locked { outbox.last { it.to == u.email }.code })
        val s = await { it.phase == Phase.SIGNED_OUT }
        assertNull(s.deleteError)
        assertNull(locked { user(u.email) })
        assertNull(AuthStore.load(TestEnv.app))
        assertNull(CallNumberStore.get(TestEnv.app))
    }

    @Test fun deleteAccountWithWrongPasswordKeepsEverything() {
        val u = account()
        signIn(u)
        SessionController.deleteAccount("wrong", null)
        val s = await { !it.deleteBusy && it.deleteError != null }
        // The server's message becomes deleteError, and the account remains on the server.
        assertEquals("Wrong password", s.deleteError)
        assertNotNull(locked { user(u.email) })
    }

    @Test fun profileNicknameAndCallNumber() {
        val u = account()
        signIn(u)
        // Surrounding spaces are trimmed, and the new name shows in state at once, without
        // awaiting.
        SessionController.setNickname("   Zed   ")
        assertEquals("Zed", SessionController.state.value.greetingName)
        // A number this short is rejected synchronously with err_phone_invalid.
        SessionController.setCallNumber("12")
        assertEquals(TestEnv.app.getString(R.string.err_phone_invalid), SessionController.state.value.callNumberError)
        // Spaces, parentheses and dashes are removed and the plus and digits kept, so "+44 (1234)
        // 567-890" becomes "+441234567890" in state and on the server.
        SessionController.setCallNumber("+44 (1234) 567-890")
        var s = await { !it.callNumberBusy && it.callNumberNote != null }
        assertEquals("+441234567890", s.callNumber)
        assertEquals("+441234567890", locked { user(u.email)!!.callNumber })
        SessionController.openProfile()
        assertEquals("+441234567890", SessionController.state.value.callNumber)
        // An empty string clears the number on the device and on the server.
        SessionController.setCallNumber("")
        s = await { !it.callNumberBusy && it.callNumber == null }
        assertNull(CallNumberStore.get(TestEnv.app))
        assertNull(locked { user(u.email)!!.callNumber })
    }

    @Test fun pinsAndStatus() {
        // With pins = false the first setPins succeeds without a password or code.
        val u = account(pins = false)
        signIn(u)
        SessionController.loadPinState()
        assertFalse(await { it.pinsAlreadySet != null }.pinsAlreadySet!!)
        SessionController.setPins(null, "1111", "2222")
        val s = await { it.pinSetupDone }
        assertTrue(s.pinsAlreadySet!!)
        assertEquals("1111", locked { user(u.email)!!.safePin })
        SessionController.setPins(null, "3333", "4444")
        // Once PINs exist, changing them without a password or code is refused with the server's
        // message.
        assertEquals("Password or code required", await { !it.pinSetupBusy && it.pinSetupError != null }.pinSetupError)
        // Coming to the foreground loads provisioning, and for this account coverageState is
        // "inactive".
        SessionController.onAppForeground()
        assertEquals("inactive", await { it.provisioning != null }.provisioning!!.coverageState)
    }
}
