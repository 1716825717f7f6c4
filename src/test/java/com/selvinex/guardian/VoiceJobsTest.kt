/*
 * Robolectric tests that play made-up speech into the shadowed microphone through
 * Speech.microphone and check what the voice path does to SessionController. One test shows that
 * repeated phrases move an ARMED session into PRE_ALERT. Another shows that a trigger during
 * check-in grace raises the alert and that a missing microphone permission shows up as
 * voiceUnavailable. The third runs enrollment takes into a saved VoicePrint, which then lets the
 * listener report the phrase but not other speech. Each test starts from TestEnv.freshProcess, and
 * tearDown clears the audio source so one test's audio cannot reach the next.
 */
package com.selvinex.guardian

import android.Manifest
import android.content.Intent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.selvinex.guardian.Speech.say
import com.selvinex.guardian.Speech.silence
import com.selvinex.guardian.TestEnv.account
import com.selvinex.guardian.TestEnv.await
import com.selvinex.guardian.TestEnv.signIn
import com.selvinex.guardian.TestEnv.until
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** Jobs 30-31: the voice trigger and voice enrollment, on spoken audio through Robolectric's microphone. */
@RunWith(RobolectricTestRunner::class)
class VoiceJobsTest {
    /**
     * JUnit makes a new instance for each test, so this audio is made at most once per test, and
     * only in tests that use it.
     */
    private val phrase by lazy { say("hey jarvis") }

    @Before fun setUp() {
        TestEnv.freshProcess()
        // Recording needs RECORD_AUDIO. Without it the listener reports NO_PERMISSION, as the
        // grace test shows once it denies the permission.
        shadowOf(TestEnv.app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Joins n copies of a end to end, starting from an empty array. For n = 3 and a 1,000-sample
     * clip it gives 3,000 samples, and for n = 0 it gives an empty array.
     */
    private fun times(n: Int, a: ShortArray) = (1..n).fold(ShortArray(0)) { acc, _ -> acc + a }

    @Test fun threeSpokenPhrasesTurnArmedIntoThePreAlert() {
        signIn(account())
        SessionController.setVoiceTrigger(true)
        assertTrue(SessionController.state.value.voiceTriggerEnabled)
        SessionController.arm(null)
        await { it.phase == Phase.ARMED && !it.busy }
        // The 2.5 s of silence up front covers the detector's warm-up, during which WakeWordTest
        // sees no frame for the first two seconds. After that come three takes of the phrase, each
        // followed by 2.5 s of silence.
        Speech.microphone(silence(2500) + times(3, phrase + silence(2500)))
        // The service is built and started directly with mode ARMED, so its start command runs
        // here. The finally block destroys it even when a wait fails, so it stops listening before
        // the next test.
        val svc = Robolectric.buildService(SessionService::class.java, Intent().putExtra("mode", "ARMED")).create().startCommand(0, 1)
        try {
            // A hit must also carry the time it was heard, not just raise the count.
            assertTrue(await(30_000) { it.voiceHits >= 1 }.voiceHitAtMs > 0)
            await(30_000) { it.phase == Phase.PRE_ALERT }
        } finally {
            svc.destroy()
        }
    }

    @Test fun inCheckInGraceTheVoiceTriggerFiresAtOnceAndAMissingMicIsReported() {
        signIn(account())
        // The check-in deadline is one second in the past, so arming goes straight into
        // CHECKIN_GRACE.
        SessionController.arm(TimeFmt.isoFromMs(System.currentTimeMillis() - 1_000))
        await { it.phase == Phase.CHECKIN_GRACE }
        SessionController.onVoiceTriggered()
        await { it.phase == Phase.ACTIVE && it.deliveryConfirmed }
        // The permission is denied only after the alert is confirmed. The listener started next
        // therefore finds no microphone permission and reports it through onVoiceUnavailable.
        shadowOf(TestEnv.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        VoiceListener(TestEnv.app, SessionController::onVoiceDetection, SessionController::onVoiceTriggered,
            SessionController::onVoiceUnavailable).start()
        assertEquals(VoiceListener.Reason.NO_PERMISSION, await { it.voiceUnavailable != null }.voiceUnavailable)
    }

    @Test fun enrollmentTakesSaveAPrintThatGatesTheListener() {
        val ctx = TestEnv.app
        // There are two take slots. After one good take, slot 0 is filled and the index moves to
        // 1.
        val takes = mutableStateListOf<FloatArray?>(null, null)
        val index = mutableStateOf(0)
        val note = mutableStateOf("")
        val failed = mutableStateOf<VoiceListener.Reason?>(null)
        Speech.microphone(silence(1500) + phrase + silence(2500))
        runBlocking {
            runSingleTake(ctx, takes, "again", "got it", "too quiet", mutableStateOf(0), index,
                mutableStateOf(false), mutableStateOf(0f), mutableStateOf(0), note, failed)
        }
        assertEquals("got it", note.value)
        assertNotNull(takes[0])
        assertEquals(1, index.value)

        // A long sentence that does not contain the phrase. It serves as background speech and as
        // the negative check at the end.
        val other = say("please open the window and bring me a glass of water before dinner tonight")
        val bgTakes = mutableStateListOf<List<FloatArray>>(emptyList())
        Speech.microphone(times(3, other))
        runBlocking {
            runBackgroundTake(ctx, bgTakes, 0, "got it", "too quiet", mutableStateOf(0), mutableStateOf(false),
                mutableStateOf(0f), mutableStateOf(0), note, failed)
        }
        assertEquals("got it", note.value)
        // This background audio, three copies of the sentence, yields eight vectors.
        assertEquals(8, bgTakes[0].size)

        // The phrase is spoken at six rates from 120 to 170 wpm, so the saved print is built from
        // six different takes.
        val vectors = listOf(120, 130, 140, 150, 160, 170).map { wpm ->
            Speech.microphone(silence(1500) + say("hey jarvis", wpm) + silence(2500))
            (VoiceEnroll.captureOne(ctx) as VoiceEnroll.Result.Ok).vector
        }
        VoicePrint.save(ctx, vectors, bgTakes[0], "mine")
        assertTrue(VoicePrint.isEnrolled(ctx))

        // With the print saved, the enrolled phrase gives at least one hit and the other sentence
        // gives none.
        assertTrue(hitsHeard(silence(2500) + phrase + silence(3000)) > 0)
        assertEquals(0, hitsHeard(silence(2500) + other + silence(3000)))
    }

    private fun hitsHeard(audio: ShortArray): Int {
        val hits = CopyOnWriteArrayList<Int>()
        Speech.microphone(audio)
        val l = VoiceListener(TestEnv.app, { hits.add(it) }, {}, {})
        l.start()
        val t0 = System.currentTimeMillis()
        // Waits up to 6 s and stops at the first hit, so any audio that would follow is never
        // heard.
        while (System.currentTimeMillis() - t0 < 6_000 && hits.isEmpty()) Thread.sleep(50)
        l.stop()
        return hits.size
    }
}
