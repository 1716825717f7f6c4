/*
 * Drives the live session end to end under Robolectric. Each test resets the process, signs in one
 * fresh account and acts through SessionController. It then checks three views that must agree:
 * the UI state the controller publishes, the session saved locally in SessionStore, and the
 * backend stub's session record and stored points. The helpers read the stub's session for this
 * user, drain the queue of started services to find the last mode asked for, build GPS fixes, and
 * decrypt stored points with javax.crypto directly. The controller works off the calling thread,
 * so most checks wait with await or until rather than read state at once.
 */
package com.selvinex.guardian

import android.Manifest
import android.location.Location
import android.telephony.SmsManager
import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.alerted
import com.selvinex.guardian.TestEnv.armed
import com.selvinex.guardian.TestEnv.await
import com.selvinex.guardian.TestEnv.confirmedAngel
import com.selvinex.guardian.TestEnv.locked
import com.selvinex.guardian.TestEnv.signIn
import com.selvinex.guardian.TestEnv.until
import com.selvinex.stubs.BackendStub
import java.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 9-17: the live session. */
@RunWith(RobolectricTestRunner::class)
class SessionJobsTest {
    /**
     * Replaced in every setUp; serverSession matches the stub's sessions on its id.
     */
    private lateinit var user: BackendStub.User

    /**
     * freshProcess runs before the account is made and signed in, so each test starts from a reset
     * environment with this one signed-in user.
     */
    @Before fun setUp() {
        TestEnv.freshProcess()
        user = account("Ana")
        signIn(user)
    }

    /**
     * Reads the newest session the stub holds for this user while holding the stub's lock. last
     * throws if there is none, so call it only after a session exists.
     */
    private fun serverSession(): BackendStub.Session = locked { sessions.last { it.userId == user.id } }

    /**
     * First waits until at least one service start is queued. It then pops every queued start and
     * returns the mode extra of the final one. The queue ends up empty, so a later call sees only
     * starts made after this one.
     */
    private fun lastServiceMode(): String? {
        until { shadowOf(TestEnv.app).peekNextStartedService() }
        var mode: String? = null
        // The loop ends only through the return when nextStartedService gives null; mode then
        // holds the extra of the newest intent taken.
        while (true) mode = (shadowOf(TestEnv.app).nextStartedService ?: return mode).getStringExtra("mode")
    }

    /**
     * A fix at the given coordinates with 4 m accuracy, passed straight to onLocationFix.
     */
    private fun fix(lat: Double, lng: Double) = Location("gps").apply { latitude = lat; longitude = lng; accuracy = 4f }

    /** Decrypts a stored point with the session key and the AAD sessionId.seq. */
    private fun decrypt(keyB64: String, sid: String, p: BackendStub.Point): JSONObject {
        // Decrypts independently of the app: AES-GCM with a 128-bit tag, and key, IV and
        // ciphertext decoded from URL-safe Base64.
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(Base64.getUrlDecoder().decode(keyB64), "AES"),
            GCMParameterSpec(128, Base64.getUrlDecoder().decode(p.iv)))
        // The AAD must be the same string used when encrypting. For session s and seq 1 it is
        // "s.1"; any other value makes doFinal throw AEADBadTagException.
        c.updateAAD("$sid.${p.seq}".toByteArray())
        // The plaintext is a JSON frame; the tests read lat from it.
        return JSONObject(String(c.doFinal(Base64.getUrlDecoder().decode(p.ciphertext))))
    }

    /**
     * Arms with a deadline 3_600_000 ms, or one hour, ahead. It then checks that the saved and
     * server session ids match and the server state is ARMED. The deadline string must round-trip,
     * and the one confirmed angel must be listed with a share URL ending in &k= plus the saved
     * session key.
     */
    @Test fun armCarriesTheKeyInShareLinksAndStartsTheService() {
        confirmedAngel("Mia")
        val deadline = TimeFmt.isoFromMs(System.currentTimeMillis() + 3_600_000)
        val s = armed(deadline)
        val saved = SessionStore.load(TestEnv.app)!!
        assertEquals(serverSession().id, saved.sessionId)
        assertEquals("ARMED", serverSession().state)
        assertEquals(deadline, s.checkinDeadlineIso)
        assertEquals(listOf("Mia"), s.angels.map { it.displayName })
        assertTrue(s.angels[0].shareUrl.endsWith("&k=" + saved.keyB64))
        // The last service start must ask for ARMED mode.
        assertEquals("ARMED", lastServiceMode())
    }

    /**
     * After a real arm, the local phase is forced back to IDLE so that arm runs again while the
     * server still holds the live session. The error must be the already-running string.
     */
    @Test fun armingTwiceIsRefusedByTheServer() {
        armed()
        SessionController.update { it.copy(phase = Phase.IDLE) }
        SessionController.arm(null)
        val s = await { !it.busy && it.error != null }
        assertEquals(TestEnv.app.getString(R.string.err_session_already_running), s.error)
    }

    @Test fun missedCheckInEntersGraceThenFiresTheAlert() {
        // The deadline is 61 s in the past, so the check-in is already missed when the session is
        // armed.
        armed(TimeFmt.isoFromMs(System.currentTimeMillis() - 61_000))
        await { it.phase == Phase.CHECKIN_GRACE }
        // Either server state is accepted, because the alert may fire before this poll first reads
        // it.
        until { serverSession().state == "CHECKIN_GRACE" || serverSession().state == "ACTIVE_SESSION" }
        await { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        // triggerType shows the alert came from the missed check-in.
        assertEquals("checkin", serverSession().triggerType)
    }

    @Test fun checkInExtendAndDisarm() {
        // A deadline 1 s in the past puts the session straight into grace.
        armed(TimeFmt.isoFromMs(System.currentTimeMillis() - 1_000))
        await { it.phase == Phase.CHECKIN_GRACE }
        SessionController.respondCheckinExtend()
        val s = await { it.phase == Phase.ARMED && !it.busy }
        val until = TimeFmt.parseIsoMs(s.checkinDeadlineIso)!!
        // Extending must move the deadline more than 50 s past now, and the server must hold the
        // same ISO string as the UI.
        assertTrue(until > System.currentTimeMillis() + 50_000)
        assertEquals(s.checkinDeadlineIso, serverSession().checkinDeadline)
        // Disarming from the check-in prompt ends the session on the server too.
        SessionController.respondCheckinDisarm()
        await { it.phase == Phase.IDLE && !it.busy }
        assertEquals("ENDED", serverSession().state)
    }

    @Test fun disarmWithAWrongPinKeepsTheSession() {
        armed()
        // 0000 does not match: a PIN error is shown and the phase stays ARMED.
        SessionController.disarm("0000")
        val s = await { !it.busy && it.pinError != null }
        assertEquals(TestEnv.app.getString(R.string.err_pin_mismatch), s.pinError)
        assertEquals(Phase.ARMED, s.phase)
        // 2468 disarms; the server session ends and the local save loads as null.
        SessionController.disarm("2468")
        await { it.phase == Phase.IDLE && !it.busy }
        assertEquals("ENDED", serverSession().state)
        assertEquals(null, SessionStore.load(TestEnv.app))
    }

    @Test fun preAlertCanBeCancelledOrRunsOutAndFires() {
        armed()
        SessionController.startPreAlert()
        // Starting and cancelling the pre-alert change the phase at once, so they are read without
        // waiting.
        assertEquals(Phase.PRE_ALERT, SessionController.state.value.phase)
        SessionController.cancelPreAlert()
        assertEquals(Phase.ARMED, SessionController.state.value.phase)
        SessionController.startPreAlert()
        // The countdown must show between 1 and 9 seconds left. The next wait gets 20_000 ms so
        // the countdown can run out and the alert can fire.
        await { it.preAlertSecondsLeft in 1..9 }
        await(20_000) { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        assertEquals("ACTIVE_SESSION", serverSession().state)
    }

    @Test fun sendAlertNowAlertsAngelsAndTextsThoseWithAPhone() {
        val angelId = confirmedAngel("Mia")
        // Grants SEND_SMS, reports it to the controller and gives the angel a phone written with
        // spaces and a dash.
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.SEND_SMS)
        SessionController.onSmsPermissionResult(granted = true)
        SessionController.attachAngelPhone(angelId, "+49 151 2345-6789")
        val s = alerted()
        assertEquals(1, s.angelsAlerted)
        assertEquals("ACTIVE_SESSION", serverSession().state)
        // smsNote is set later than the alert state, hence its own wait.
        assertEquals("Texted 1 Angels.", await { it.smsNote != null }.smsNote)
        val sms = shadowOf(TestEnv.app.getSystemService(SmsManager::class.java)).lastSentMultipartTextMessageParams
        // The number is sent normalised: +49 151 2345-6789 becomes +4915123456789.
        assertEquals("+4915123456789", sms.destinationAddress)
        // The multipart pieces joined give the whole text, which ends with the angel's share URL.
        assertEquals("Ana needs help. Live location: " + s.angels[0].shareUrl, sms.parts.joinToString(""))
        assertEquals("ACTIVE", lastServiceMode())
    }

    @Test fun offlineTheAlertRetriesTextsAngelsAfterTwoTriesAndGoesThroughWhenBack() {
        val angelId = confirmedAngel("Mia")
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.SEND_SMS)
        SessionController.onSmsPermissionResult(granted = true)
        SessionController.attachAngelPhone(angelId, "+15550001111")
        armed()
        // With the stub stopped, the alert cannot reach the server. The phase still goes ACTIVE
        // with streamError set, the angel is texted anyway, and delivery stays unconfirmed.
        TestEnv.backend.stop()
        try {
            SessionController.sendAlertNow()
            assertEquals(Phase.ACTIVE, await { it.streamError }.phase)
            assertEquals("Texted 1 Angels.", await { it.smsNote != null }.smsNote)
            assertFalse(SessionController.state.value.deliveryConfirmed)
        } finally {
            // In finally, so that a failed assertion does not leave the stub stopped.
            TestEnv.backend.resume()
        }
        // Once the stub is back, the alert must be confirmed and streamError cleared within 30 s.
        await(30_000) { it.deliveryConfirmed && !it.streamError }
        assertEquals("ACTIVE_SESSION", serverSession().state)
    }

    @Test fun anAlertAlreadyBegunElsewhereIsReconciledWithTheServer() {
        armed()
        // The server session is moved to ACTIVE_SESSION with a trigger time, without the
        // controller knowing. sendAlertNow must then end ACTIVE and confirmed, with no stream
        // error.
        locked { serverSession().apply { state = "ACTIVE_SESSION"; triggeredAt = BackendStub.now() } }
        SessionController.sendAlertNow()
        val s = await { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        assertFalse(s.streamError)
    }

    @Test fun instaSosCanBeCancelledOrCountsDownArmsAndFires() {
        // Insta-SOS starts from IDLE with no session armed; cancelling it returns to IDLE at once.
        SessionController.startInstaSos()
        assertEquals(Phase.SOS_COUNTDOWN, SessionController.state.value.phase)
        SessionController.cancelInstaSos()
        assertEquals(Phase.IDLE, SessionController.state.value.phase)
        SessionController.startInstaSos()
        // Left to run, it arms and alerts within 15 s, and the server records a manual trigger.
        await(15_000) { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        assertEquals("ACTIVE_SESSION", serverSession().state)
        assertEquals("manual", serverSession().triggerType)
    }

    @Test fun liveLocationIsEncryptedWithTheSessionKeyAndSeq() {
        alerted()
        val saved = SessionStore.load(TestEnv.app)!!
        // Each fix waits until pointsSent counts it, so the two points are sent in order.
        SessionController.onLocationFix(fix(52.52, 13.405))
        await { it.pointsSent == 1 }
        SessionController.onLocationFix(fix(52.53, 13.406))
        await { it.pointsSent == 2 }
        val pts = locked { points[saved.sessionId]!!.sortedBy { it.seq } }
        // Seqs start at 0 and rise by one per point.
        assertEquals(listOf(0, 1), pts.map { it.seq })
        assertEquals(52.53, decrypt(saved.keyB64, saved.sessionId, pts[1]).getDouble("lat"), 1e-9)
        // The AAD binds a point to its seq: read under another seq it does not open.
        val moved = BackendStub.Point(0, pts[1].iv, pts[1].ciphertext, pts[1].recordedAt, false)
        try { decrypt(saved.keyB64, saved.sessionId, moved); throw AssertionError("opened under another seq") } catch (_: AEADBadTagException) {}
        // The saved nextSeq is 2, one past the last seq used.
        assertEquals(2, SessionStore.load(TestEnv.app)!!.nextSeq)
    }

    @Test fun endingWithThePinShowsEndedAndKeepsADecoyStream() {
        alerted()
        val sid = serverSession().id
        // 2468 with close-session ends the session on the server. Locally the phase is ENDED, but
        // decoyActive is set and DecoyStore holds a save.
        SessionController.submitPin("close-session", "2468")
        val s = await { it.phase == Phase.ENDED && !it.busy }
        assertTrue(s.decoyActive)
        assertEquals("ENDED", serverSession().state)
        assertNotNull(DecoyStore.load(TestEnv.app))
        SessionController.onLocationFix(fix(1.0, 2.0))
        // A fix after ending is still stored under the ended session's id, which shows the decoy
        // keeps posting points.
        until { locked { points[sid]?.isNotEmpty() } }
        SessionController.dismissEnded()
        assertEquals(Phase.IDLE, SessionController.state.value.phase)
        // The next session starts undelivered: it streams nothing until its own alert.
        assertFalse(armed().deliveryConfirmed)
    }

    @Test fun theDuressPinOnlySeemsToEnd() {
        alerted()
        // 1357 shows the same ENDED screen and decoy. The server session, however, stays
        // ACTIVE_SESSION and is flagged duress.
        SessionController.submitPin("close-session", "1357")
        val s = await { it.phase == Phase.ENDED && !it.busy }
        assertTrue(s.decoyActive)
        assertEquals("ACTIVE_SESSION", serverSession().state)
        assertTrue(serverSession().duress)
    }

    @Test fun aWrongEndPinRestoresTheActiveNotification() {
        alerted()
        // 9999 matches neither PIN: the phase stays ACTIVE with a PIN error, and the service is
        // started again in ACTIVE mode.
        SessionController.submitPin("close-session", "9999")
        val s = await { !it.busy && it.pinError != null }
        assertEquals(Phase.ACTIVE, s.phase)
        assertEquals("ACTIVE", lastServiceMode())
    }

    @Test fun recoveryEndArmedAndResume() {
        armed()
        // The same account on a device without the local session: the server's live session shows as RECOVERY.
        SessionStore.clear(TestEnv.app)
        TestEnv.restartProcess()
        SessionController.restoreOnLaunch()
        // restoreOnLaunch finds the server's live session and offers it as recovery; ending it
        // from there ends it on the server.
        val live = await { it.phase == Phase.RECOVERY }.recovery!!
        SessionController.recoveryEndArmed(live)
        await { it.phase == Phase.IDLE && !it.busy }
        assertEquals("ENDED", serverSession().state)

        // The second round uses an alerted session. Resuming it comes back ACTIVE but read-only,
        // and the service is asked for ARMED mode, not ACTIVE.
        alerted()
        SessionStore.clear(TestEnv.app)
        TestEnv.restartProcess()
        SessionController.restoreOnLaunch()
        SessionController.recoveryResume(await { it.phase == Phase.RECOVERY }.recovery!!)
        val s = SessionController.state.value
        assertEquals(Phase.ACTIVE, s.phase)
        assertTrue(s.recoveredReadOnly)
        assertEquals("ARMED", lastServiceMode())
        // Read-only: the key is unknown here, so a fix is not sent.
        SessionController.onLocationFix(fix(1.0, 2.0))
        assertEquals(0, SessionController.state.value.pointsSent)
        assertTrue(locked { points[serverSession().id].isNullOrEmpty() })
    }

    @Test fun disarmAfterTheAlertBeganElsewhereResyncsFromTheServer() {
        armed()
        val saved = SessionStore.load(TestEnv.app)!!
        // Only the server state changes; the local save, with its key, stays as it was.
        locked { serverSession().state = "ACTIVE_SESSION" }
        // The disarm fails against the active server session. The controller shows err_disarm and
        // resyncs to ACTIVE without the read-only flag.
        SessionController.disarm()
        val s = await { it.phase == Phase.ACTIVE }
        assertEquals(TestEnv.app.getString(R.string.err_disarm), s.error)
        assertFalse(s.recoveredReadOnly)
        // The key is known on this phone, so the resynced session streams.
        SessionController.onLocationFix(fix(48.1, 11.5))
        await { it.pointsSent == 1 }
        val p = locked { points[saved.sessionId]!!.single() }
        // The resynced stream starts at seq 0 and decrypts with the key saved before the resync.
        assertEquals(0, p.seq)
        assertEquals(48.1, decrypt(saved.keyB64, saved.sessionId, p).getDouble("lat"), 1e-9)
    }
}
