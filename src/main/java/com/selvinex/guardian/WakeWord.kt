package com.selvinex.guardian

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * On-device wake-word detector in the openWakeWord style:
 *
 *   PCM 16 kHz mono  →  [melspectrogram.onnx]  (frames × 32 bins)
 *                    →  [embedding.onnx]       (last 76 mel frames → one 96-d embedding per chunk)
 *                    →  [wakeword.onnx]        (consumes the trailing 16 emb
 *                                               rows; emits 1 score)
 *
 * Audio is processed in 1280-sample chunks.
 *
 * Threading: internal state is not locked; drive one instance from a
 * single thread.
 */
class WakeWord private constructor(
    private val env: OrtEnvironment,
    private val melSession: OrtSession,
    private val embSession: OrtSession,
    private val wakeSession: OrtSession?,
) {
    class Frame(
        /** Wake-word score. Null when the detector was loaded without
         *  the wake-word classifier. */
        val score: Float?,
        /** The trailing 16 embeddings concatenated (1536 floats) and
         *  L2-normalised. */
        val embedding: FloatArray,
        /** Mean absolute amplitude, averaged over the chunks of the
         *  current embedding window. */
        val energy: Float,
    )

    // Mel frames are kept up to MEL_WINDOW + MEL_PER_CHUNK; the embedder
    // consumes the most-recent 76 once per chunk, and the wake-word model
    // runs once we have 16 embeddings.
    private val melFrames   = ArrayDeque<FloatArray>()   // each frame is 32 floats
    private val embeddings  = ArrayDeque<FloatArray>()   // each is 96 floats
    private val energies    = ArrayDeque<Float>()        // mean absolute amplitude per chunk
    private var pending     = FloatArray(0)
    // The previous chunk's last MEL_CONTEXT samples, handed to the mel model ahead of each chunk.
    private var melTail     = FloatArray(0)
    // Reused input buffer for the embedder.
    private val flatScratch = FloatArray(MEL_WINDOW * MEL_BINS)

    /** Append [pcm] samples. Returns derived per-chunk frames (might be
     *  zero if not yet enough audio). Frames span every full 1280-sample
     *  chunk that [pcm] (plus any leftover from last call) finishes. */
    fun accept(pcm: FloatArray): List<Frame> {
        val out = ArrayList<Frame>(4)
        var buf = if (pending.isEmpty()) pcm else pending + pcm
        var off = 0
        while (buf.size - off >= CHUNK) {
            // This skips the copy when nothing was pending and the input is exactly one chunk.
            val chunk = if (off == 0 && buf.size == CHUNK) buf
                        else buf.copyOfRange(off, off + CHUNK)
            off += CHUNK
            // processChunk returns null until the mel and embedding windows fill. Continue drops
            // that chunk's result, and off has already advanced, so the loop still ends.
            out.add(processChunk(chunk) ?: continue)
        }
        /**
         * Fewer than CHUNK leftover samples wait here and are prefixed to the next call's input.
         */
        pending = if (off >= buf.size) FloatArray(0) else buf.copyOfRange(off, buf.size)
        return out
    }

    private fun processChunk(chunk: FloatArray): Frame? {
        var sum = 0.0
        for (s in chunk) sum += abs(s)
        val energy = (sum / chunk.size).toFloat()

        // ── Stage 1: melspectrogram on the chunk ───────────────────────
        // The model gives floor((n - 512) / 160) + 1 frames for n samples, so a lone chunk
        // yields 5; with the previous chunk's last 480 samples in front it yields MEL_PER_CHUNK.
        val melIn = melTail + chunk
        melTail = chunk.copyOfRange(chunk.size - MEL_CONTEXT, chunk.size)
        OnnxTensor.createTensor(env, FloatBuffer.wrap(melIn), longArrayOf(1, melIn.size.toLong())).use { inT ->
            melSession.run(mapOf("input" to inT)).use { result ->
                // shape: [1, 1, frames, 32]
                @Suppress("UNCHECKED_CAST")
                val mel = (result[0].value as Array<Array<Array<FloatArray>>>)[0][0]
                // Each mel value is scaled as (spec/10)+2.
                for (row in mel) {
                    val tf = FloatArray(row.size)
                    for (k in row.indices) tf[k] = row[k] / 10f + 2f
                    melFrames.addLast(tf)
                }
            }
        }
        // Trim the rolling buffer to at most MEL_WINDOW + MEL_PER_CHUNK frames.
        while (melFrames.size > MEL_WINDOW + MEL_PER_CHUNK) melFrames.removeFirst()
        // If the mel model yields MEL_PER_CHUNK (8) frames per chunk, the 10th chunk first reaches
        // 76 frames and gives the first embedding. 15 more chunks fill EMB_WINDOW, so the first
        // Frame comes from chunk 25, i.e. 2 s of audio.
        if (melFrames.size < MEL_WINDOW) return null

        // ── Stage 2: embedding ────────────────────────────────────────
        // Take last MEL_WINDOW frames → flat [1, 76, 32, 1].
        val flat = flatScratch
        var i = 0
        // Skip leading frames so we end exactly MEL_WINDOW frames long.
        var skip = melFrames.size - MEL_WINDOW
        for (fr in melFrames) {
            if (skip-- > 0) continue
            System.arraycopy(fr, 0, flat, i, MEL_BINS); i += MEL_BINS
        }
        OnnxTensor.createTensor(env, FloatBuffer.wrap(flat), longArrayOf(1, MEL_WINDOW.toLong(), MEL_BINS.toLong(), 1)).use { inT ->
            embSession.run(mapOf("input_1" to inT)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val emb = (result[0].value as Array<Array<Array<FloatArray>>>)[0][0][0]
                embeddings.addLast(emb)
                // Energies are recorded only when an embedding is produced. Both deques therefore
                // stay the same length, and the window energy covers exactly the chunks behind the
                // 16 embeddings.
                energies.addLast(energy)
            }
        }
        while (embeddings.size > EMB_WINDOW) embeddings.removeFirst()
        while (energies.size   > EMB_WINDOW) energies.removeFirst()
        if (embeddings.size < EMB_WINDOW) return null

        // ── Stage 3: wake-word classifier (optional) ──────────────────
        val ordered = FloatArray(EMB_WINDOW * EMB_DIMS)
        var p = 0
        for (e in embeddings) { System.arraycopy(e, 0, ordered, p, EMB_DIMS); p += EMB_DIMS }
        val windowEnergy = energies.sum() / energies.size
        val score: Float? = wakeSession?.let { sess ->
            OnnxTensor.createTensor(env, FloatBuffer.wrap(ordered.copyOf()), longArrayOf(1, EMB_WINDOW.toLong(), EMB_DIMS.toLong())).use { inT ->
                sess.run(mapOf("x.1" to inT)).use { result ->
                    @Suppress("UNCHECKED_CAST")
                    (result[0].value as Array<FloatArray>)[0][0]
                }
            }
        }

        // L2-normalise the embedding copy that downstream code sees.
        l2Normalise(ordered)

        // ordered is allocated on every call, so callers may keep the embedding array. Only
        // flatScratch is reused between calls.
        return Frame(score = score, embedding = ordered, energy = windowEnergy)
    }

    fun reset() {
        // After a reset the warm-up starts over, so no frames come back until the windows refill.
        melFrames.clear(); embeddings.clear(); energies.clear(); pending = FloatArray(0); melTail = FloatArray(0)
    }

    fun close() {
        reset()
        // Each close is wrapped on its own so one failure does not skip the rest. env is not
        // closed here.
        runCatching { melSession.close() }
        runCatching { embSession.close() }
        runCatching { wakeSession?.close() }
    }

    companion object {
        const val SAMPLE_RATE   = 16_000
        const val CHUNK         = 1280                // 80 ms at 16 kHz
        private const val MEL_BINS      = 32
        private const val MEL_PER_CHUNK = 8
        private const val MEL_CONTEXT   = 480         // samples of the previous chunk the mel model sees
        private const val MEL_WINDOW    = 76          // rows the embedder consumes
        const val EMB_DIMS      = 96
        const val EMB_WINDOW    = 16
        const val PRINT_DIMS    = EMB_DIMS * EMB_WINDOW   // 1536
        const val THRESHOLD     = 0.5f
        /** Energy level below which audio is treated as silence. */
        const val SILENCE_FLOOR = 120f

        /**
         * Any failure while loading, such as a missing asset or a model that fails to load, yields
         * null instead of throwing.
         */
        fun tryLoad(ctx: Context, withClassifier: Boolean = true): WakeWord? {
            // What was opened before a failure is closed again.
            val opened = mutableListOf<AutoCloseable>()
            return runCatching {
                val env = OrtEnvironment.getEnvironment()
                val opts = OrtSession.SessionOptions().apply { setIntraOpNumThreads(1) }.also { opened += it }
                val mel = env.createSession(loadAsset(ctx, "melspectrogram.onnx"), opts).also { opened += it }
                val emb = env.createSession(loadAsset(ctx, "embedding.onnx"),      opts).also { opened += it }
                val wake = if (withClassifier)
                               env.createSession(loadAsset(ctx, "wakeword.onnx"), opts)
                           else null
                WakeWord(env, mel, emb, wake)
            }.onFailure { opened.forEach { c -> runCatching { c.close() } } }.getOrNull()
        }

        private fun loadAsset(ctx: Context, name: String): ByteArray =
            ctx.assets.open("wakeword/$name").use { it.readBytes() }

        fun l2Normalise(v: FloatArray) {
            var n = 0.0
            for (x in v) n += x.toDouble() * x
            val norm = sqrt(n).toFloat()
            // An all-zero or near-zero vector is left unchanged instead of being divided by a tiny
            // norm.
            if (norm > 1e-6f) for (i in v.indices) v[i] /= norm
        }
    }
}
