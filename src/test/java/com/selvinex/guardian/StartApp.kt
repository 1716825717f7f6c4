package com.selvinex.guardian

import com.selvinex.stubs.BackendStub
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, the host here, with the backend stand-in running on the
 * accounts in stubs/backend/accounts.json, and prints what the app's state shows. With -Demail
 * and -Dpassword it signs in, then starts the app again to show the saved sign-in come back.
 * Run: mvn -q test -Dtest=StartApp [-Demail=... -Dpassword=...]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val backend = BackendStub(BackendStub.accounts(File("stubs/backend/accounts.json")), port = 0).start()
        System.setProperty("selvinex.supabase.url", backend.url)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        show("started")
        val email = System.getProperty("email") ?: return
        SessionController.signIn(email, System.getProperty("password").orEmpty())
        show("signed in", TestEnv.await { !it.busy })
        TestEnv.restartProcess()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        show("started again")
        backend.stop()
    }

    private fun show(what: String, s: UiState = SessionController.state.value) =
        println("[app] $what: phase=${s.phase} greeting=${s.greetingName} error=${s.error}")
}
