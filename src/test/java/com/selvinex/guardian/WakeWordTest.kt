/*
 * Checks WakeWord, loaded from its shipped models, on made-up audio. The tests cover how much
 * audio passes before the first frame, phrase scores against other sound, and each frame's
 * normalised embedding and energy. Each scoring run resets the detector first.
 */
package com.selvinex.guardian

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** WakeWord on the shipped models. */
@RunWith(RobolectricTestRunner::class)
class WakeWordTest {
    private lateinit var ww: WakeWord

    @Before fun load() { ww = WakeWord.tryLoad(TestEnv.app)!! }
    @After fun close() = ww.close()

    private fun maxScore(audio: ShortArray): Float {
        ww.reset()
        return ww.accept(Speech.floats(audio)).maxOf { it.score!! }
    }

    @Test fun theFirstFrameComesAfterTwoSecondsOfAudio() {
        val chunk = FloatArray(WakeWord.CHUNK)
        // Each call feeds CHUNK samples of silence. The first frame appears on the 25th call, and
        // again on the 25th after reset, so reset restores the full warm-up.
        val firstFrameAt = (1..40).first { ww.accept(chunk).isNotEmpty() }
        assertEquals(25, firstFrameAt)
        ww.reset()
        assertEquals(25, (1..40).first { ww.accept(chunk).isNotEmpty() })
    }

    @Test fun thePhraseScoresHighWhereverItFallsAndOtherSoundLow() {
        val phrase = Speech.say("hey jarvis")
        val plain = maxScore(Speech.silence(2000) + phrase + Speech.silence(1000))
        // Moving the phrase 20 ms later while keeping 3 s of audio after its start checks that the
        // score does not depend on exact alignment.
        val shifted = maxScore(Speech.silence(2020) + phrase + Speech.silence(980))
        assertTrue("plain $plain", plain > 0.9f)
        assertTrue("shifted $shifted", shifted > 0.9f)
        assertTrue(maxScore(Speech.silence(3000) + Speech.say("the weather is nice today") + Speech.silence(1000)) < 0.05f)
        assertTrue(maxScore(Speech.silence(4000)) < 0.05f)
    }

    @Test fun framesCarryAnL2NormalisedEmbeddingAndTheWindowEnergy() {
        val frames = ww.accept(Speech.floats(Speech.silence(2000) + Speech.say("hey jarvis")))
        val f = frames.last()
        assertEquals(WakeWord.PRINT_DIMS, f.embedding.size)
        // L2-normalised means the squares of the embedding sum to 1, within 1e-3.
        assertEquals(1.0, f.embedding.sumOf { it.toDouble() * it }, 1e-3)
        assertTrue(f.energy > WakeWord.SILENCE_FLOOR)
    }
}
