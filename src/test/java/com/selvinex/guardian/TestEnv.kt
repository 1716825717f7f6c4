package com.selvinex.guardian

import android.app.Application
import com.selvinex.stubs.BackendStub
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part for the tests: one backend stand-in for the JVM (Config points the app at it),
 * a fresh start of the app's singletons before each test, accounts made by the test, and waiting
 * on SessionController.state with a time limit.
 */
object TestEnv {
    val backend: BackendStub by lazy {
        BackendStub(emptyList(), port = 0).start().also { System.setProperty("selvinex.supabase.url", it.url) }
    }
    private val counter = AtomicInteger()

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the app's process state afresh: the previous test's jobs and stores are wiped, and
     * SessionController is attached to this test's application as SelviNexApp does on start.
     */
    fun freshProcess() {
        backend
        if (field("appContext").get(null) != null) SessionController.wipeEverythingLocal()
        restartProcess()
    }

    /**
     * Ends this "process" and starts a new one on the same device: running jobs stop, memory is
     * dropped, stored data stays, and SessionController is attached again as SelviNexApp does.
     */
    fun restartProcess() {
        for (f in SessionController::class.java.declaredFields) {
            f.isAccessible = true
            if (f.type == kotlinx.coroutines.Job::class.java) (f.get(null) as kotlinx.coroutines.Job?)?.cancel()
        }
        listOf("appContext", "sessionId", "sessionKey", "decoyStream", "triggerIdemKey", "checkinDeadlineMs", "pendingResume")
            .forEach { field(it).set(null, null) }
        listOf("provisioningFetched", "smsSentForSession").forEach { field(it).setBoolean(null, false) }
        field("lastGuardianHomeRefreshMs").setLong(null, 0L)
        SessionController.nextSeq.set(0)
        Api.clearSession()
        SecureStore::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .let { (it.get(SecureStore) as MutableMap<*, *>).clear() }
        SessionController._state.value = UiState()
        SessionController.attach(app)
    }

    private fun field(name: String) = SessionController::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** A new account on the stand-in, with PINs 2468 (safe) and 1357 (duress) unless told. */
    fun account(name: String = "User", pins: Boolean = true): BackendStub.User {
        val email = "u${counter.incrementAndGet()}-${UUID.randomUUID().toString().take(6)}@example.org"
        val u = BackendStub.User(UUID.randomUUID().toString(), email, "pw-$email", name,
            if (pins) "2468" else null, if (pins) "1357" else null)
        synchronized(backend) { backend.users.add(u) }
        return u
    }

    /** Signs [u] in through the app and waits for IDLE. */
    fun signIn(u: BackendStub.User): UiState {
        SessionController.signIn(u.email, u.password)
        return await { it.phase == Phase.IDLE && !it.busy }
    }

    fun await(timeoutMs: Long = 15_000, cond: (UiState) -> Boolean): UiState = runBlocking {
        withTimeoutOrNull(timeoutMs) { SessionController.state.first(cond) }
            ?: throw AssertionError("state not reached in $timeoutMs ms: ${SessionController.state.value}")
    }

    /** Polls [cond] until it holds, for things outside UiState (stand-in records, stores). */
    fun <T> until(timeoutMs: Long = 15_000, get: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            get()?.let { if (it != false) return it }
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $timeoutMs ms")
    }

    /** Arms through the app and waits until the session is stored and its service asked to start. */
    fun armed(deadlineIso: String? = null): UiState {
        SessionController.arm(deadlineIso)
        val s = await { it.phase == Phase.ARMED && !it.busy }
        until { SessionStore.load(app) }
        serviceStarted("ARMED")
        return s
    }

    /** Arms, sends the alert and waits until delivery is confirmed, stored and the service is ACTIVE. */
    fun alerted(): UiState {
        armed()
        SessionController.sendAlertNow()
        val s = await { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        until { SessionStore.load(app)?.takeIf { it.deliveryConfirmed } }
        serviceStarted("ACTIVE")
        return s
    }

    /** Waits until SessionService has been asked to start in [mode]. */
    fun serviceStarted(mode: String) = until { shadowOf(app).allStartedServices.any { it.getStringExtra("mode") == mode } }

    fun <T> locked(block: BackendStub.() -> T): T = synchronized(backend) { backend.block() }

    /** Opens an Angel's consent link and agrees, as the invited Angel would. */
    fun consent(url: String) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        check(c.responseCode == 200)
    }

    /** A confirmed Angel for the signed-in account, made through the app. */
    fun confirmedAngel(name: String): String {
        SessionController.addAngel(name)
        val url = await { it.pendingInviteUrl != null && it.pendingInviteName == name && !it.angelActionBusy }.pendingInviteUrl!!
        consent(url)
        SessionController.clearPendingInvite()
        return locked { angels.first { it.userId == Api.currentUserId() && it.displayName == name && it.status == "confirmed" }.id }
    }
}
