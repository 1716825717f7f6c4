package com.selvinex.guardian

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSystemClock

/** Test audio: speech made with Debian's espeak-ng and sox (16 kHz mono 16-bit), and a microphone that plays it. */
object Speech {
    private val dir = File("target/speech").apply { mkdirs() }

    fun say(text: String, wpm: Int = 140): ShortArray {
        val raw = File(dir, "${text.hashCode()}-$wpm.raw")
        if (!raw.exists()) {
            val wav = File(dir, "${text.hashCode()}-$wpm.wav")
            run("espeak-ng", "-v", "en-us", "-s", "$wpm", "-w", wav.path, text)
            run("sox", wav.path, "-D", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed", raw.path)
        }
        val bytes = ByteBuffer.wrap(raw.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        return ShortArray(bytes.remaining()).also { bytes.get(it) }
    }

    fun silence(ms: Int) = ShortArray(16 * ms)

    private fun run(vararg cmd: String) {
        check(ProcessBuilder(*cmd).inheritIO().start().waitFor() == 0) { "failed: ${cmd.joinToString(" ")}" }
    }

    fun floats(s: ShortArray) = FloatArray(s.size) { s[it].toFloat() }

    /**
     * Robolectric's AudioRecord plays [audio], then silence; each read moves the clock on by the
     * time its samples last, as a real microphone would.
     */
    fun microphone(audio: ShortArray) {
        var pos = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                synchronized(this) {
                    for (i in 0 until size) data[offset + i] = if (pos + i < audio.size) audio[pos + i] else 0
                    pos += size
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(size / 16L))
                return size
            }
        })
    }
}
