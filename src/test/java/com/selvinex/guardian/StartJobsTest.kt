/*
 * Tests app start, restore after a simulated process restart, and the foreground SessionService.
 * Each test begins from freshProcess. launch builds MainActivity through setup, and the checks
 * read SessionController's state, the shadow app's queue of started services and the notification
 * the service posts. startedModes drains that queue to the modes of SessionService starts. service
 * builds the service directly with a mode extra and returns it with its notification.
 */
package com.selvinex.guardian

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.alerted
import com.selvinex.guardian.TestEnv.armed
import com.selvinex.guardian.TestEnv.await
import com.selvinex.guardian.TestEnv.signIn
import com.selvinex.guardian.TestEnv.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3 (start and restore) and job 18 (the session service). */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    @Before fun setUp() = TestEnv.freshProcess()

    /**
     * setup takes the activity through create, start and resume, which is when a saved sign-in or
     * session is restored.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Waits for at least one queued start, then drains the whole queue and keeps only starts of
     * SessionService. Since the queue is emptied, a second call sees only later starts.
     */
    private fun startedModes(): List<String?> {
        until { shadowOf(TestEnv.app).peekNextStartedService() }
        return generateSequence { shadowOf(TestEnv.app).nextStartedService }
            .filter { it.component?.className == SessionService::class.java.name }.map { it.getStringExtra("mode") }.toList()
    }

    private fun service(mode: String): Pair<SessionService, Notification?> {
        // Bypasses the controller: it creates the service and calls startCommand with flags 0 and
        // start id 1, then reads what was posted under NOTIF_ID, or null if nothing was.
        val c = Robolectric.buildService(SessionService::class.java, Intent().putExtra("mode", mode)).create().startCommand(0, 1)
        return c.get() to shadowOf(c.get().getSystemService(NotificationManager::class.java)).getNotification(SessionService.NOTIF_ID)
    }

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test fun aSavedSignInComesBackIdleWithItsName() {
        signIn(account("Ana"))
        TestEnv.restartProcess()
        // After the restart the controller reads SIGNED_OUT. Only launching the activity brings
        // back the saved sign-in as IDLE with its greeting name.
        assertEquals(Phase.SIGNED_OUT, SessionController.state.value.phase)
        assertTrue(TestEnv.app is SelviNexApp)
        launch()
        val s = SessionController.state.value
        assertEquals(Phase.IDLE, s.phase)
        assertEquals("Ana", s.greetingName)
    }

    @Test fun aSavedLiveSessionResumes() {
        signIn(account())
        armed()
        TestEnv.restartProcess()
        // Drops the starts made before the restart, so startedModes sees only those made by
        // launch: exactly one, in ARMED mode.
        shadowOf(TestEnv.app).clearStartedServices()
        launch()
        assertEquals(Phase.ARMED, SessionController.state.value.phase)
        assertEquals(listOf("ARMED"), startedModes())
    }

    @Test fun aSavedDecoyResumes() {
        signIn(account())
        alerted()
        SessionController.submitPin("close-session", "2468")
        await { it.phase == Phase.ENDED && it.decoyActive && !it.busy }
        TestEnv.restartProcess()
        shadowOf(TestEnv.app).clearStartedServices()
        // A decoy saved after ending resumes as ENDED with decoyActive, and the service is started
        // in DECOY mode.
        launch()
        val s = SessionController.state.value
        assertEquals(Phase.ENDED, s.phase)
        assertTrue(s.decoyActive)
        assertEquals(listOf("DECOY"), startedModes())
    }

    @Test fun aLiveSessionOnTheServerShowsRecovery() {
        signIn(account())
        armed()
        SessionStore.clear(TestEnv.app)
        TestEnv.restartProcess()
        launch()
        // With the local save cleared, launch falls back to the server, whose live session shows
        // as RECOVERY with state ARMED.
        assertEquals("ARMED", await { it.phase == Phase.RECOVERY }.recovery!!.state)
    }

    @Test fun serviceModesAndTheirNotifications() {
        // Fine location is granted first; without it the ARMED title is the degraded one, as the
        // next test shows.
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn(account())
        armed()
        assertEquals(TestEnv.app.getString(R.string.notif_armed), service("ARMED").second!!.title())
        // Each start picks its title from the current settings: discreet, then disguise, each
        // turned off again before the next check.
        SettingsStore.setDiscreet(TestEnv.app, true)
        assertEquals(TestEnv.app.getString(R.string.notif_discreet), service("ARMED").second!!.title())
        SettingsStore.setDiscreet(TestEnv.app, false)
        SettingsStore.setDisguise(TestEnv.app, true)
        assertEquals(TestEnv.app.getString(R.string.notif_disguised), service("ARMED").second!!.title())
        SettingsStore.setDisguise(TestEnv.app, false)

        SessionController.sendAlertNow()
        await { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        val (svc, n) = service("ACTIVE")
        assertEquals(TestEnv.app.getString(R.string.notif_streaming), n!!.title())
        // The fix is simulated on the service's LocationManager, and the main looper is idled so
        // the listener runs. The point then reaches the server and pointsSent becomes 1.
        shadowOf(svc.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 11.6 })
        shadowOf(Looper.getMainLooper()).idle()
        await { it.pointsSent == 1 }

        SessionController.submitPin("close-session", "2468")
        await { it.phase == Phase.ENDED && it.decoyActive && !it.busy }
        // In decoy mode the notification shows the masked title.
        assertEquals(TestEnv.app.getString(R.string.notif_masked), service("DECOY").second!!.title())
    }

    @Test fun withoutLocationPermissionTheServiceReportsDegradedUntilGranted() {
        signIn(account())
        armed()
        // The first start already posts the degraded text.
        assertEquals(TestEnv.app.getString(R.string.notif_degraded), service("ARMED").second!!.title())
        // The degraded flag is also published in the controller's state.
        assertTrue(SessionController.state.value.keepAliveDegraded)
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(TestEnv.app).clearStartedServices()
        // After the grant, onPermissionsResult clears the flag and starts the service once more in
        // ARMED mode.
        SessionController.onPermissionsResult()
        assertFalse(SessionController.state.value.keepAliveDegraded)
        assertEquals(listOf("ARMED"), startedModes())
    }

    @Test fun theServiceStopsItselfWithNothingToGuardAndLocationStateIsTracked() {
        signIn(account())
        // Signed in but with no session, a service started in ARMED mode stops itself.
        assertTrue(shadowOf(service("ARMED").first).isStoppedBySelf)
        // Location is turned off in the shadow; refreshLocationServiceState must then report
        // locationServiceOff.
        shadowOf(TestEnv.app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        SessionController.refreshLocationServiceState()
        assertTrue(SessionController.state.value.locationServiceOff)
    }
}
