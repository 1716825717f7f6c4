/*
 * Checks the rules of the app's stores, settings, session crypto, voice-print matching and haptics
 * by calling each object directly, with no backend. It runs under Robolectric so that code needing
 * a Context, android.util.Base64 and the Vibrator shadow works on the host. The crypto test
 * decrypts with javax.crypto itself, so the format of a point is checked apart from the app's own
 * code.
 */
package com.selvinex.guardian

import android.os.Vibrator
import android.util.Base64
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Stores, settings, crypto, voice prints and haptics on the Android host. */
@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private val ctx get() = TestEnv.app

    /**
     * Angel names with a pipe or newline, a URL containing &, and an angel with empty fields must
     * all survive save and load unchanged. updateSeq replaces nextSeq 4 with 9. After clear,
     * updateSeq(10) must not bring a save back.
     */
    @Test fun sessionStoreRoundTripsOddAngelNamesAndStaysClearedAfterClear() {
        val angels = listOf(AngelUi("a1", "Ann | B\nC", "http://x/s?t=1&k=Z", true), AngelUi("a2", "", "", false))
        SessionStore.save(ctx, "s1", "key", 4, null, "CHECKIN_GRACE", "idem", true, angels)
        SessionStore.updateSeq(ctx, 9)
        val s = SessionStore.load(ctx)!!
        assertEquals(listOf("s1", "key", 9, null, "CHECKIN_GRACE", "idem", true), listOf(s.sessionId, s.keyB64, s.nextSeq, s.checkinDeadlineIso, s.phase, s.triggerIdemKey, s.deliveryConfirmed))
        assertEquals(angels, s.angels)
        SessionStore.clear(ctx)
        SessionStore.updateSeq(ctx, 10)
        assertNull(SessionStore.load(ctx))
    }

    @Test fun decoyStoreNeedsAnEndTimeAndKeepsItsSeqOnlyWhileSaved() {
        // An end time of 0 makes the save load as null. With 1234 the seq update to 43 shows in
        // load, and after clear updateSeq does not recreate the save.
        DecoyStore.save(ctx, "jwt", "s1", "key", 42, 0L)
        assertNull(DecoyStore.load(ctx))
        DecoyStore.save(ctx, "jwt", "s1", "key", 42, 1234L)
        DecoyStore.updateSeq(ctx, 43)
        assertEquals(DecoyStore.Saved("jwt", "s1", "key", 43, 1234L), DecoyStore.load(ctx))
        DecoyStore.clear(ctx)
        DecoyStore.updateSeq(ctx, 44)
        assertNull(DecoyStore.load(ctx))
    }

    @Test fun settingsDefaultsAndClamps() {
        // The defaults are: PIN required to stop, SMS alerts off, buzz strength 2.
        assertTrue(SettingsStore.requirePinToStop(ctx))
        assertFalse(SettingsStore.isSmsAlerts(ctx))
        assertEquals(2, SettingsStore.buzzStrength(ctx))
        // Strength is held to 1..3: 0 is stored as 1, and 7 as 3.
        SettingsStore.setBuzzStrength(ctx, 0)
        assertEquals(1, SettingsStore.buzzStrength(ctx))
        SettingsStore.setBuzzStrength(ctx, 7)
        assertEquals(3, SettingsStore.buzzStrength(ctx))
        SettingsStore.setVoiceTrigger(ctx, true)
        // With disguise on, the voice trigger reads false. It stays false after disguise is turned
        // off again, so the stored setting itself was cleared.
        SettingsStore.setDisguise(ctx, true)
        assertFalse(SettingsStore.isVoiceTrigger(ctx))
        SettingsStore.setDisguise(ctx, false)
        assertFalse(SettingsStore.isVoiceTrigger(ctx))
    }

    @Test fun pointsOpenOnlyWithTheirSessionIdAndFramesKeepNullFields() {
        val key = Crypto.generateSessionKey()
        // Importing the key's Base64 form gives back the same raw bytes.
        assertArrayEquals(key.raw, Crypto.importSessionKey(key.b64).raw)
        val frame = Crypto.frameJson(1.5, 2.5, null, 3.0, null, "t")
        // A null accuracy is written as JSON null rather than dropped, and the null heading key is
        // still present.
        assertTrue(JSONObject(frame).isNull("accuracy_m") && JSONObject(frame).has("heading"))
        val enc = Crypto.encryptPoint(key, "sid", 7, frame)
        fun open(aad: String): String {
            // URL-safe, unpadded, unwrapped Base64, the form the point's IV and ciphertext are
            // decoded from.
            val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.raw, "AES"), GCMParameterSpec(128, Base64.decode(enc.iv, flags)))
            c.updateAAD(aad.toByteArray())
            return String(c.doFinal(Base64.decode(enc.ciphertext, flags)))
        }
        // The AAD is sessionId.seq, so sid with seq 7 gives sid.7. The same seq under another
        // session id fails the tag check.
        assertEquals(frame, open("sid.7"))
        try { open("other.7"); throw AssertionError("opened under another session") } catch (_: AEADBadTagException) {}
    }

    /**
     * A 1536-long vector with the given leading values and zeros after them. Each pair used here
     * has length 1, for example 0.9² + 0.43589² ≈ 1.
     */
    private fun unit(vararg v: Float) = FloatArray(1536).also { v.forEachIndexed { i, x -> it[i] = x } }

    @Test fun voicePrintsMatchOnlyAboveTheThresholdAndClearOfTheBackground() {
        val phrase = List(6) { unit(1f) }
        val print = VoicePrint.Print(phrase, listOf(unit(0.8f, 0.6f)), null, 0)
        // This probe's dot product with the phrase is 0.9 and with the background 0.72 − 0.2615 ≈
        // 0.4585, so it matches.
        assertTrue(VoicePrint.score(print, unit(0.9f, -0.43589f)).isMatch)
        // Against the phrase this probe scores 0.6 and against the background 0.96; the margin
        // −0.36 is 0.6 − 0.96, so it does not match.
        val s = VoicePrint.score(print, unit(0.6f, 0.8f))
        assertFalse(s.isMatch)
        assertEquals(-0.36f, s.margin, 1e-4f)
        // With an empty background, even the exact phrase vector does not match; a 10-long zero
        // vector does not match either.
        assertFalse(VoicePrint.score(VoicePrint.Print(phrase, emptyList(), null, 0), unit(1f)).isMatch)
        assertFalse(VoicePrint.score(print, FloatArray(10)).isMatch)
        // Six identical phrase takes calibrate to 1 and 1. The overlap of 0.8 is the phrase's dot
        // product with the background vector.
        assertEquals(1f to 1f, VoicePrint.calibrate(phrase))
        assertEquals(0.8f, VoicePrint.phraseBackgroundOverlap(phrase, print.background), 1e-6f)
    }

    @Test fun voicePrintsPersistWholeOrNotAtAll() {
        val bg = List(20) { unit(0f, 1f) }
        // 20 background vectors come back as 16, and a 52-character label comes back 40 long.
        // calBgMax loads as 0.
        VoicePrint.save(ctx, List(6) { unit(1f) }, bg, "  " + "n".repeat(50))
        val p = VoicePrint.load(ctx)!!
        assertEquals(16, p.background.size)
        assertEquals(40, p.label!!.length)
        assertEquals(0f, p.calBgMax, 0f)
        // Five takes, or an empty background, leave nothing loaded: the earlier valid print is
        // gone too, not kept alongside.
        VoicePrint.save(ctx, List(5) { unit(1f) }, bg, null)
        assertNull(VoicePrint.load(ctx))
        VoicePrint.save(ctx, List(6) { unit(1f) }, emptyList(), null)
        assertFalse(VoicePrint.isEnrolled(ctx))
    }

    @Test fun backgroundTakesThinEvenlyKeepingBothEnds() {
        val all = List(40) { FloatArray(1) { _ -> it.toFloat() } }
        // Keeping 16 of the values 0..39 gives 0, 2, 5, 7 and so on up to 39, matching
        // floor(i·39/15) for i from 0 to 15.
        val kept = VoiceEnroll.thin(all, 16).map { it[0].toInt() }
        assertEquals(16, kept.size)
        assertEquals(listOf(0, 2, 5, 7), kept.take(4))
        assertEquals(39, kept.last())
        // Asking for all 40 returns the same list instance; asking for 1 of 3 keeps the first.
        assertSame(all, VoiceEnroll.thin(all, 40))
        assertEquals(listOf(0), VoiceEnroll.thin(all.take(3), 1).map { it[0].toInt() })
    }

    @Test fun stateUpdatesFromParallelJobsAreNotLost() {
        SessionController.update { it.copy(pointsSent = 0) }
        // 8 threads each add 1 2_000 times, so the total is 16_000 only if no update is lost under
        // contention.
        val threads = List(8) { Thread { repeat(2_000) { SessionController.update { s -> s.copy(pointsSent = s.pointsSent + 1) } } } }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(16_000, SessionController.state.value.pointsSent)
    }

    @Test fun voiceHitPulsesAreOneOrTwoAtTheMediumStrengthByDefault() {
        val vib = shadowOf(ctx.getSystemService(Vibrator::class.java))
        vib.setHasAmplitudeControl(true)
        // With amplitude control on and the buzz strength left at its default, the arguments 0
        // give one 100 ms pulse.
        Haptics.voiceHit(ctx, 0)
        assertArrayEquals(longArrayOf(0, 100), vib.pattern)
        // The arguments 9 and 2 give two 100 ms pulses 110 ms apart.
        Haptics.voiceHit(ctx, 9, 2)
        assertArrayEquals(longArrayOf(0, 100, 110, 100), vib.pattern)
    }
}
