package com.selvinex.guardian

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import androidx.core.content.ContextCompat
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Always-on voice path.
 *
 * An in-process [WakeWord] scans the live microphone; qualifying detections
 * feed a three-in-12-second window. With a stored [VoicePrint] a frame must
 * match the wearer's voice; without one, the model's own score decides.
 */
class VoiceListener(
    private val appContext: Context,
    private val onDetection: (rawHitsInWindow: Int) -> Unit,
    private val onTriggered: () -> Unit,
    private val onUnavailable: (Reason) -> Unit,
    private val onDiagnostic: ((VoicePrint.Score) -> Unit)? = null,
) {

    enum class Reason { NO_PERMISSION, NO_MODEL, MIC_UNAVAILABLE, MIC_LOST }

    private val hits = ArrayDeque<Long>()
    /**
     * Written by countHit() on the worker thread and reset by resetWindow(), which may run
     * elsewhere.
     */
    @Volatile private var lastCountedAt = 0L
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null

    val isRunning: Boolean get() = running.get()

    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // Already running counts as success, and no second worker is started.
        if (running.get()) return true
        if (!hasMic(appContext)) {
            onUnavailable(Reason.NO_PERMISSION); return false
        }
        running.set(true)
        worker = thread(name = "ra-voice", isDaemon = true) {
            // Prefer the wearer's own voiceprint; allow the baseline model only
            // when no print exists, and refuse to run if no model loads.
            val print = VoicePrint.load(appContext)
            val model = WakeWord.tryLoad(appContext, print == null)
            if (model == null) {
                running.set(false)
                onUnavailable(Reason.NO_MODEL); return@thread
            }
            val recorder = openRecorder()
            if (recorder == null) {
                model.close()
                running.set(false)
                onUnavailable(Reason.MIC_UNAVAILABLE); return@thread
            }
            if (!running.get()) {
                // stop() arrived while the recorder was opening; release here
                // instead of entering loop().
                try { recorder.release() } catch (_: Throwable) {}
                model.close()
                return@thread
            }
            // Each session starts with an empty window, so hits from an earlier session cannot
            // combine with new ones.
            resetWindow()
            loop(recorder, model, print)
        }
        // True only means the worker was launched; model or mic failures arrive later through
        // onUnavailable on the worker thread.
        return true
    }

    fun stop() {
        // The worker is not interrupted: running=false is what loop() checks
        // each iteration. Join with a bound so a stuck read() can never freeze
        // the caller — the worker is a daemon either way.
        running.set(false)
        worker?.let { w -> try { w.join(250) } catch (_: Throwable) {} }
        worker = null
    }

    private fun loop(recorder: AudioRecord, model: WakeWord, print: VoicePrint.Print?) {
        // 1280 samples is 80 ms at 16 kHz.
        val buf = ShortArray(WakeWord.CHUNK)
        val floats = FloatArray(WakeWord.CHUNK)
        try {
            recorder.startRecording()
            // startRecording() can return without throwing yet leave the recorder not recording,
            // so the state is checked here.
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                onUnavailable(Reason.MIC_UNAVAILABLE); return
            }
            while (running.get()) {
                val n = recorder.read(buf, 0, buf.size)
                if (n <= 0) {
                    // An invalid-operation or dead-object result means the mic
                    // is gone; report it. Other non-positive reads are retried.
                    if (n == AudioRecord.ERROR_INVALID_OPERATION || n == AudioRecord.ERROR_DEAD_OBJECT) {
                        onUnavailable(Reason.MIC_LOST)
                        break
                    }
                    continue
                }
                // Samples keep their 16-bit integer scale and are not normalised to -1..1.
                for (i in 0 until n) floats[i] = buf[i].toFloat()
                // A short read passes a copy of exactly n samples, so tail values left from an
                // earlier read never reach the model.
                val slice = if (n == floats.size) floats else floats.copyOf(n)
                for (frame in model.accept(slice)) {
                    // Frames below the energy gate are too quiet to identify;
                    // counting them would produce silence false positives.
                    val qualifies = if (print != null) {
                        if (frame.energy < 120f) {
                            false
                        } else {
                            val s = VoicePrint.score(print, frame.embedding)
                            onDiagnostic?.invoke(s)
                            s.isMatch
                        }
                    } else {
                        // No voiceprint yet: count the model's own score once
                        // it's decisive; diagnostics still show the signal.
                        val s = frame.score ?: 0f
                        if (frame.energy >= 120f) onDiagnostic?.invoke(VoicePrint.Score(s, Float.NaN))
                        s >= 0.5f
                    }
                    if (qualifies) countHit()
                }
            }
        } catch (e: Exception) {
            // Any failure mid-read means the mic is gone; report it unless
            // the listener was already being stopped.
            if (running.get()) onUnavailable(Reason.MIC_LOST)
        } finally {
            // Zero the buffers so captured audio does not stay in memory after the loop ends.
            buf.fill(0); floats.fill(0f)
            try { recorder.stop() } catch (_: Throwable) {}
            try { recorder.release() } catch (_: Throwable) {}
            model.close()
            // Cleared on every exit path, including mic failures, so isRunning reads false and
            // start() can open a new session.
            running.set(false)
        }
    }

    /**
     * One utterance counts once per 1.5 s, and three counted hits within 12 s trigger. Example:
     * hits at 0 s, 4 s and 9 s report 1, 2, then 3 and fire onTriggered. The window is then
     * emptied, so the next hit reports 1 again.
     */
    private fun countHit() {
        val now = SystemClock.elapsedRealtime()
        // Wake-word detectors fire on every overlapping window of one utterance;
        // gate so a single utterance counts once, not several times.
        if (now - lastCountedAt < 1_500) return
        lastCountedAt = now
        // Locked because resetWindow() is public and may run on a different thread from the
        // worker.
        val reported = synchronized(hits) {
            // Hits older than 12 s are dropped before adding, so a hit at 13 s evicts the one from
            // 0 s and the count stays below 3.
            while (hits.isNotEmpty() && now - hits.first() > 12_000) hits.removeFirst()
            hits.addLast(now)
            if (hits.size >= 3) { val n = hits.size; hits.clear(); n } else hits.size
        }
        onDetection(reported)
        if (reported >= 3) onTriggered()
    }

    fun resetWindow() {
        synchronized(hits) { hits.clear() }
        lastCountedAt = 0L
    }

    companion object {
        fun hasMic(ctx: Context): Boolean =
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED

        // Returns null when no usable buffer size is reported or the recorder
        // fails to initialise; a failed recorder is released on the way out.
        @SuppressLint("MissingPermission")
        internal fun openRecorder(): AudioRecord? {
            val min = AudioRecord.getMinBufferSize(
                WakeWord.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            if (min <= 0) return null
            // This is at least 1280 × 8 bytes, which is 5,120 samples or 320 ms of 16 kHz mono
            // 16-bit audio, i.e. four read chunks.
            val bufferBytes = maxOf(min, WakeWord.CHUNK * 8)
            // Construction can throw instead of returning an uninitialised
            // recorder, so both paths end in the same release check.
            var recorder: AudioRecord? = null
            try {
                recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION, WakeWord.SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes)
            } catch (_: Exception) {}
            if (recorder == null || recorder.state != AudioRecord.STATE_INITIALIZED) {
                try { recorder?.release() } catch (_: Throwable) {}
                return null
            }
            return recorder
        }
    }
}
