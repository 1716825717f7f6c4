/*
 * Robolectric tests of device settings and routine reminders. They read what the app posted,
 * scheduled or vibrated through shadows of NotificationManager, AlarmManager and Vibrator. One
 * test checks that enabling disguise turns off the voice trigger, empties guardian invites and
 * cancels the guardian notification. Another checks vibration patterns per buzz strength. The
 * third follows one routine reminder through scheduling, the receiver's actions, a notification
 * tap and a reboot.
 */
package com.selvinex.guardian

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Vibrator
import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.signIn
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 29 (settings) and 32 (routines). */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    /**
     * These are getters, so each access reads TestEnv.app as it is at that moment.
     */
    private val ctx get() = TestEnv.app
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms

    @Before fun setUp() = TestEnv.freshProcess()

    @Test fun settingsDiscreetPinAndDisguise() {
        signIn(account())
        SessionController.setDiscreet(true)
        assertTrue(SessionController.state.value.discreet && SettingsStore.isDiscreet(ctx))
        SessionController.setRequirePinToStop(false)
        assertFalse(SettingsStore.requirePinToStop(ctx))
        SessionController.setVoiceTrigger(true)
        // An invite and a posted guardian notification are set up so that disguise has something
        // to clear.
        SessionController.update { it.copy(guardianInvites = listOf(Api.GuardianInviteRow("g", "Ana", null, null))) }
        Notifs.post(ctx, "guardian", R.string.guardian_channel_name, NotificationManager.IMPORTANCE_HIGH,
            GuardianNotify.NOTIF_PROPOSAL, 1, "t", "b", Intent(ctx, MainActivity::class.java))
        assertTrue(SessionController.canToggleDisguise())
        SettingsStore.setDisguise(ctx, true)
        // reloadDisguise applies the stored flag: the voice trigger goes off, invites are emptied
        // and the proposal notification is cancelled.
        SessionController.reloadDisguise()
        val s = SessionController.state.value
        assertTrue(s.disguiseEnabled)
        assertFalse(s.voiceTriggerEnabled)
        assertTrue(s.guardianInvites.isEmpty())
        assertNull(nm.getNotification(GuardianNotify.NOTIF_PROPOSAL))
        // While disguised, turning the voice trigger on is not saved.
        SessionController.setVoiceTrigger(true)
        assertFalse(SettingsStore.isVoiceTrigger(ctx))
    }

    @Test fun buzzStrengthShapesTheVoiceHitPulse() {
        val vib = shadowOf(ctx.getSystemService(Vibrator::class.java))
        vib.setHasAmplitudeControl(true)
        SettingsStore.setBuzzStrength(ctx, 3)
        Haptics.voiceHit(ctx, 2)
        // Timings alternate off and on: at strength 3, voiceHit with 2 starts at once with two 160
        // ms pulses separated by 110 ms.
        assertArrayEquals(longArrayOf(0, 160, 110, 160), vib.pattern)
        SettingsStore.setBuzzStrength(ctx, 1)
        Haptics.preAlert(ctx)
        // At strength 1, preAlert gives pulses of 110, 55 and 110 ms with 90 ms gaps.
        assertArrayEquals(longArrayOf(0, 110, 90, 55, 90, 110), vib.pattern)
    }

    private fun routineStartingIn(minutes: Long): Routines.Routine {
        val t = LocalTime.now().plusMinutes(minutes)
        // Starts the given minutes from now on all days and lasts 60 minutes. % 1440 wraps an end
        // past midnight, so a start at 23:30 (1410) ends at minute 30.
        return Routines.Routine(7, "Gym", Routines.ALL_DAYS_MASK, t.hour * 60 + t.minute, (t.hour * 60 + t.minute + 60) % 1440, true)
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test fun routinesRemindReNudgeResyncAndOpenTheApp() {
        // A start 6 minutes away puts the reminder, five minutes before the start, one minute
        // ahead, so exactly one alarm is set.
        val r = routineStartingIn(6)
        Routines.save(ctx, listOf(r))
        assertEquals(1, alarms.size)
        assertEquals(Routines.nextReminderAt(r, System.currentTimeMillis(), ZoneId.systemDefault()), alarms[0].triggerAtTime)

        val receiver = RoutineReceiver()
        // The remind action posts the notification and schedules a second alarm.
        receiver.onReceive(ctx, Intent(RoutineAlarms.ACTION_REMIND))
        val n = nm.getNotification(RoutineAlarms.NOTIF_ID)
        assertNotNull(n)
        assertTrue(n.text().startsWith("Gym starts at"))
        assertEquals(2, alarms.size)

        // The re-nudge looks up the routine by id and fills routine_notif_renudge with its name
        // and 10.
        receiver.onReceive(ctx, Intent(RoutineAlarms.ACTION_RENUDGE).putExtra(RoutineAlarms.EXTRA_ROUTINE_ID, r.id))
        assertEquals(ctx.getString(R.string.routine_notif_renudge, "Gym", 10), nm.getNotification(RoutineAlarms.NOTIF_ID).text())

        // The tap is replayed by launching MainActivity with the notification's saved intent,
        // which clears the notification and leaves one alarm.
        val tap = shadowOf(nm.getNotification(RoutineAlarms.NOTIF_ID).contentIntent).savedIntent
        assertEquals(RoutineAlarms.ACTION_ROUTINE_ARM, tap.action)
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertNull(nm.getNotification(RoutineAlarms.NOTIF_ID))
        assertEquals(1, alarms.size)

        // The remaining alarm is cancelled by hand, and BOOT_COMPLETED must schedule it again.
        ctx.getSystemService(AlarmManager::class.java)!!.cancel(alarms[0].operation!!)
        receiver.onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(1, alarms.size)
    }
}
