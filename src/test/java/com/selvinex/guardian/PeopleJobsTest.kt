/*
 * Robolectric tests of history, Angels and guardianships between two accounts on the backend stub.
 * Setup creates both accounts and signs in the first. Tests that need the other side call
 * switchTo, so both roles run one after the other through the same SessionController. benGuardsAna
 * builds the common start: an accepted guardianship with the second account signed in. Results are
 * checked in controller state, in notifications read through the NotificationManager shadow, and
 * in the stub's records read through locked.
 */
package com.selvinex.guardian

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.await
import com.selvinex.guardian.TestEnv.confirmedAngel
import com.selvinex.guardian.TestEnv.locked
import com.selvinex.guardian.TestEnv.signIn
import com.selvinex.guardian.TestEnv.until
import com.selvinex.stubs.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 19-28: history, Angels and guardians. */
@RunWith(RobolectricTestRunner::class)
class PeopleJobsTest {
    /**
     * Set in setUp, after freshProcess, for each test.
     */
    private lateinit var ana: BackendStub.User
    private lateinit var ben: BackendStub.User

    @Before fun setUp() {
        TestEnv.freshProcess()
        ana = account("Ana")
        ben = account("Ben")
        signIn(ana)
    }

    private fun switchTo(u: BackendStub.User) {
        // The outgoing user id is read before signOut so the wait can match its token.
        val before = Api.currentUserId()
        SessionController.signOut()
        // The next sign-in starts only after the previous account's push token is gone.
        until { locked { pushTokens.none { it.first == before } } }
        signIn(u)
    }

    /**
     * Formats a resource string with arguments, for comparing UI text.
     */
    private fun str(id: Int, vararg args: Any) = TestEnv.app.getString(id, *args)

    /** Ana makes her Angel "Ben" a guardian and Ben accepts; Ben is signed in afterwards. */
    private fun benGuardsAna(): String {
        // The invite is authorized with ana's password, and the guardianship is then accepted from
        // ben's side.
        val angelId = confirmedAngel("Ben")
        SessionController.guardianInvite(angelId, ben.email, ana.password)
        await { it.guardianInviteDone && !it.guardianBusy }
        switchTo(ben)
        SessionController.refreshGuardianHome()
        // The returned id is that of the first invite ben sees.
        val id = await { it.guardianInvites.isNotEmpty() }.guardianInvites[0].guardianshipId
        SessionController.acceptGuardianInvite(id)
        await { it.guardianNote == str(R.string.guardian_note_accepted) && !it.guardianBusy }
        return id
    }

    /**
     * Returns the notification showing under this id, or null.
     */
    private fun notification(id: Int): Notification? =
        shadowOf(TestEnv.app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test fun sessionsGateAndHistory() {
        SessionController.arm(null)
        await { it.phase == Phase.ARMED && !it.busy }
        // 0000 is refused with err_pin_mismatch and the gate stays closed, while 2468 opens it and
        // loads the sessions.
        SessionController.openSessionsGate("0000")
        var s = await { !it.sessionsBusy && it.sessionsGateError != null }
        assertEquals(str(R.string.err_pin_mismatch), s.sessionsGateError)
        assertFalse(s.sessionsGateOpen)
        SessionController.openSessionsGate("2468")
        s = await { it.sessionsGateOpen && it.mySessions != null && !it.sessionsBusy }
        // While armed, the history holds one session in state ARMED.
        assertEquals(listOf("ARMED"), s.mySessions!!.map { it.state })
        SessionController.disarm()
        await { it.phase == Phase.IDLE && !it.busy }
        SessionController.refreshMySessions()
        // After disarming, a refresh shows that session ENDED with endReason "disarmed".
        assertEquals("disarmed", await { it.mySessions?.firstOrNull()?.state == "ENDED" }.mySessions!![0].endReason)
        SessionController.closeSessionsScreen()
        // Closing the screen drops the loaded list and closes the gate.
        SessionController.state.value.let { assertNull(it.mySessions); assertFalse(it.sessionsGateOpen) }
    }

    @Test fun allClearClosesWhatTheDuressPinKeptOpen() {
        SessionController.arm(null)
        await { it.phase == Phase.ARMED && !it.busy }
        SessionController.sendAlertNow()
        // An alert is sent and its delivery confirmed before any PIN is entered.
        await { it.deliveryConfirmed }
        // 1357 for close-session ends the phase here, yet the test expects the server record to be
        // closed only by the later allClear.
        SessionController.submitPin("close-session", "1357")
        await { it.phase == Phase.ENDED && !it.busy }
        SessionController.allClear("0000")
        assertEquals(str(R.string.err_pin_mismatch), await { !it.allClearBusy && it.allClearError != null }.allClearError)
        SessionController.allClear("2468")
        val s = await { it.allClearCompleted }
        assertFalse(s.decoyActive)
        // ana ends with one server session, ENDED with reason all_clear.
        assertEquals(listOf("ENDED"), locked { sessions.filter { it.userId == ana.id }.map { it.state } })
        assertEquals("all_clear", locked { sessions.last { it.userId == ana.id }.endReason })
    }

    @Test fun myAngelsAddConsentResendAndRemove() {
        // A blank name fails at once with err_angel_name_required.
        SessionController.addAngel("  ")
        assertEquals(str(R.string.err_angel_name_required), SessionController.state.value.myAngelsError)
        SessionController.addAngel("Mia")
        val first = await { it.pendingInviteUrl != null && !it.angelActionBusy }.pendingInviteUrl!!
        SessionController.openMyAngels()
        var s = await { it.myAngels?.size == 1 && !it.myAngelsBusy }
        assertEquals("pending", s.myAngels!![0].status)
        // With only a pending Angel, knownNoConfirmedAngel is true.
        assertTrue(s.knownNoConfirmedAngel)
        val id = s.myAngels!![0].angelId
        SessionController.resendInvite(id)
        // Resending yields a new URL, so the wait compares against the first one.
        val second = await { it.pendingInviteUrl != first && !it.angelActionBusy }.pendingInviteUrl!!
        // Consent given through the newer URL confirms the Angel, which the reload then shows.
        TestEnv.consent(second)
        SessionController.loadAngels()
        s = await { it.myAngels?.firstOrNull()?.confirmed == true }
        assertFalse(s.knownNoConfirmedAngel)
        SessionController.removeAngel(id)
        await { it.myAngels?.isEmpty() == true && !it.angelActionBusy }
        // Removal empties the list and deletes the Angel record on the server.
        assertTrue(locked { angels.none { it.id == id } })
    }

    @Test fun removingAnAngelRevokesItsGuardianship() {
        val angelId = confirmedAngel("Ben")
        SessionController.guardianInvite(angelId, ben.email, ana.password)
        await { it.guardianInviteDone && !it.guardianBusy }
        SessionController.loadGuardianships()
        await { it.guardianships?.size == 1 }
        // The guardianship on this Angel is loaded before the Angel is removed.
        SessionController.removeAngel(angelId)
        // The server-side change to revoked is polled for.
        until { locked { guardianships.single { it.protectedUserId == ana.id }.status == "revoked" } }
    }

    @Test fun angelPhonesAndSmsSettings() {
        val id = confirmedAngel("Mia")
        // "12-34" fails at once with err_angel_phone_unusable.
        SessionController.attachAngelPhone(id, "12-34")
        assertEquals(str(R.string.err_angel_phone_unusable), SessionController.state.value.myAngelsError)
        SessionController.attachAngelPhone(id, "+1 (555) 010-9999")
        // The usable number is normalized to "+15550109999" and stored on the device under the
        // Angel id.
        assertEquals("+15550109999", AngelContactStore.getPhone(TestEnv.app, id))
        assertTrue(await { it.myAngels?.firstOrNull()?.hasPhone == true }.myAngels!![0].hasPhone)
        SessionController.removeAngelPhone(id)
        await { it.myAngels?.firstOrNull()?.hasPhone == false }
        // A denied and blocked SMS permission sets smsBlocked and turns SMS alerts off.
        SessionController.onSmsPermissionResult(granted = false, blocked = true)
        assertTrue(SessionController.state.value.smsBlocked)
        assertFalse(SettingsStore.isSmsAlerts(TestEnv.app))
        // The block stays until SEND_SMS is actually granted on the shadow app.
        SessionController.clearSmsBlockedIfGranted()
        assertTrue(SessionController.state.value.smsBlocked)
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.SEND_SMS)
        SessionController.clearSmsBlockedIfGranted()
        assertFalse(SessionController.state.value.smsBlocked)
        SessionController.setSmsAlerts(true)
        assertTrue(SettingsStore.isSmsAlerts(TestEnv.app))
    }

    @Test fun guardianInviteWithPasswordOrEmailCode() {
        val angelId = confirmedAngel("Ben")
        SessionController.guardianInvite(angelId, ben.email, "wrong")
        assertEquals(str(R.string.err_guardian_password_wrong), await { !it.guardianBusy && it.guardianError != null }.guardianError)
        // As an alternative to the password, a code is mailed to ana, and the latest outbox
        // message to her supplies it.
        SessionController.requestGuardianCode()
        assertEquals(str(R.string.err_code_sent_note), await { !it.guardianBusy && it.guardianCodeNote != null }.guardianCodeNote)
        SessionController.guardianInvite(angelId, ben.email, null, locked { outbox.last { it.to == ana.email }.code })
        await { it.guardianInviteDone && !it.guardianBusy }
        // The guardianship starts as invited, on the server and in the loaded list alike.
        assertEquals("invited", locked { guardianships.single { it.protectedUserId == ana.id }.status })
        assertEquals("invited", await { it.guardianships?.size == 1 }.guardianships!![0].status)
    }

    @Test fun invitesAcceptDismissAndRevoke() {
        val id = benGuardsAna()
        assertEquals("active", locked { guardianships.single { it.protectedUserId == ana.id }.status })
        // Dismissing only adds the id to the dismissed set.
        SessionController.dismissGuardianInvite(id)
        assertEquals(setOf(id), SessionController.state.value.guardianInvitesDismissed)
        SessionController.guardianRevoke(id)
        await { it.guardianNote == str(R.string.guardian_note_revoked) && !it.guardianBusy }
        assertEquals("revoked", locked { guardianships.single { it.protectedUserId == ana.id }.status })
    }

    @Test fun guardianHomeProposeAndArmFromTheProposal() {
        val gid = benGuardsAna()
        SessionController.openGuarded()
        assertEquals(listOf("Ana"), await { it.guarded != null && !it.guardedBusy }.guarded!!.map { it.protectedDisplayName })
        // The start is one minute from now and the deadline an hour after it, both passed as ISO
        // text.
        val start = System.currentTimeMillis() + 60_000
        val deadline = TimeFmt.isoFromMs(start + 3_600_000)
        // Padding around the label is trimmed before it is sent.
        SessionController.propose(gid, "Ana", "  Walk home  ", TimeFmt.isoFromMs(start), deadline)
        assertEquals(str(R.string.guardian_propose_sent_on_open), await { it.proposeDone != null && !it.proposeBusy }.proposeDone)
        assertEquals("Walk home", await { it.sentProposals.isNotEmpty() }.sentProposals[0].label)
        SessionController.clearProposeFeedback()
        // A second proposal while the first is open is refused, and the message gives the open
        // one's deadline as hh:mm.
        SessionController.propose(gid, "Ana", null, TimeFmt.isoFromMs(start), deadline)
        val err = await { it.proposeError != null && !it.proposeBusy }.proposeError
        assertEquals(str(R.string.err_guardian_propose_open_until, TimeFmt.hhmm(TimeFmt.parseIsoMs(deadline)!!)), err)

        switchTo(ana)
        SessionController.refreshGuardianHome()
        val p = await { it.proposals.isNotEmpty() && it.guardianships != null }.proposals[0]
        assertEquals("Ben", p.guardianDisplayName)
        // Arming with ArmProposal and tell = true removes the proposal from the list. The server
        // records it as armed until the same deadline.
        SessionController.arm(deadline, SessionController.ArmProposal(p.proposalId, tell = true, guardianName = "Ben"))
        await { it.phase == Phase.ARMED && it.proposals.isEmpty() }
        until { locked { proposals.single { it.guardianship.protectedUserId == ana.id }.status == "armed" } }
        assertEquals(deadline, locked { proposals.single { it.guardianship.protectedUserId == ana.id }.armedUntil })
    }

    @Test fun pushMessagesPostNotificationsThatOpenTheApp() {
        val gid = benGuardsAna()
        val start = System.currentTimeMillis() + 60_000
        val deadline = TimeFmt.isoFromMs(start + 3_600_000)
        SessionController.propose(gid, "Ana", null, TimeFmt.isoFromMs(start), deadline)
        await { it.proposeDone != null && !it.proposeBusy }
        val pid = locked { proposals.single { it.guardianship.protectedUserId == ana.id }.id }
        switchTo(ana)
        // The push service is created through Robolectric and given a data message naming the
        // proposal.
        val push = Robolectric.setupService(PushService::class.java)
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "proposal", "id" to pid)))
        val n = notification(GuardianNotify.NOTIF_PROPOSAL)!!
        // The title names the guardian, the tap intent targets MainActivity, and launching that
        // intent removes the notification.
        assertEquals(str(R.string.guardian_notif_proposal_title, "Ben"), n.title())
        val tap = shadowOf(shadowOf(n.contentIntent).savedIntent)
        assertEquals(MainActivity::class.java.name, tap.intentClass.name)
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(n.contentIntent).savedIntent).setup()
        assertNull(notification(GuardianNotify.NOTIF_PROPOSAL))
        // A push with an id that is not a UUID, or while disguised, posts nothing.
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "proposal", "id" to "x")))
        assertNull(notification(GuardianNotify.NOTIF_PROPOSAL))

        // The proposal is armed from and then disarmed before switching to ben.
        SessionController.arm(deadline, SessionController.ArmProposal(pid, tell = true, guardianName = "Ben"))
        until { locked { proposals.single { it.guardianship.protectedUserId == ana.id }.status == "armed" } }
        SessionController.disarm()
        await { it.phase == Phase.IDLE && !it.busy }
        switchTo(ben)
        Robolectric.setupService(PushService::class.java).onMessageReceived(RemoteMessage(mapOf("kind" to "receipt", "id" to pid)))
        // A receipt push to ben posts notification 4032, titled with ana's name.
        assertEquals(str(R.string.guardian_notif_receipt_title, "Ana"), notification(4032)!!.title())
    }

    @Test fun inviteAndTokenPushes() {
        val angelId = confirmedAngel("Ben")
        SessionController.guardianInvite(angelId, ben.email, ana.password)
        await { it.guardianInviteDone && !it.guardianBusy }
        switchTo(ben)
        val push = Robolectric.setupService(PushService::class.java)
        // A guardianship push for ana's guardianship posts notification 4033, whose text names the
        // inviting account.
        push.onMessageReceived(RemoteMessage(mapOf("kind" to "guardianship", "id" to locked { guardianships.single { it.protectedUserId == ana.id }.id })))
        assertEquals(str(R.string.guardian_notif_invite_body, "Ana"), notification(4033)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        push.onNewToken("rotated-token")
        // The rotated token is registered on the server for ben, and its value is the record's
        // third element.
        until { locked { pushTokens.any { it.first == ben.id && it.third == "rotated-token" } } }
    }
}
