package com.selvinex.guardian

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * On-device voice enrollment — "only my voice unlocks".
 *
 * The keyword model answers "WHICH phrase?"; this answers "WHOSE voice?".
 *
 *   enroll  → several embeddings of THIS phrase, plus background embeddings
 *             of the same speaker's other speech.
 *   score   → max similarity of a fresh attempt against the phrase vectors
 *             and against the background vectors (margin check).
 *
 * Storage: SecureStore prefs; the vectors are Base64 blobs. Raw speech audio
 * is never persisted — embeddings only.
 */
object VoicePrint {

    private const val PREFS = "ra_secure_voiceprint"
    private const val K_VECTORS = "vectors"
    private const val K_BACKGROUND = "background"
    private const val K_LABEL = "label"
    private const val K_CREATED = "created_at"
    private const val K_CAL_MIN = "cal_min"
    private const val K_CAL_MEAN = "cal_mean"
    private const val K_CAL_BG = "cal_bg"

    /** Minimum phrase clips for a stored print to count as enrolled. */
    const val REQUIRED_SAMPLES = 6
    /** Safety cap on retained background clips. */
    const val MAX_BACKGROUND = 16
    /** Minimum best phrase similarity to accept. */
    const val THRESHOLD = 0.70f
    /** Minimum (bestPhrase − bestBackground) gap. */
    const val MARGIN = 0.06f

    class Print(
        val vectors: List<FloatArray>,
        val background: List<FloatArray>,
        val label: String?,
        val createdAtMs: Long,
        /** Calibration from the enrollment clips: calMin = weakest pairwise
         * clip match; calMean = average pairwise match; calBgMax = strongest
         * phrase-vs-background overlap captured at enrollment. */
        val calMin: Float = 0f,
        val calMean: Float = 0f,
        val calBgMax: Float = -1f,
    )

    class Score(
        val phrase: Float,
        val background: Float,
    ) {
        /**
         * Example: phrase 0.80 and background 0.72 give a margin of 0.08, which passes MARGIN.
         * Background 0.76 gives 0.04, which fails even though the phrase clears THRESHOLD.
         */
        val margin: Float get() = phrase - background
        /** The phrase must reach [THRESHOLD], a comparable background must
         * exist, and the phrase must beat the background by [MARGIN]. */
        val isMatch: Boolean
            get() = phrase >= THRESHOLD && background > -1f && margin >= MARGIN
    }

    /**
     * True only when both the phrase and background blobs decode, with at least REQUIRED_SAMPLES
     * phrase vectors.
     */
    fun isEnrolled(ctx: Context): Boolean = load(ctx) != null

    /**
     * Pairwise similarity of the enrollment phrase clips. Returns (weakest,
     * mean); (0, 0) when there is no comparable pair.
     */
    fun calibrate(vectors: List<FloatArray>): Pair<Float, Float> {
        var weak = 1f
        var sum = 0.0
        var pairs = 0
        for (i in vectors.indices) {
            for (j in i + 1 until vectors.size) {
                val a = vectors[i]
                val b = vectors[j]
                // Pairs of differing width are skipped. If every pair is skipped, the result is
                // (0, 0).
                if (a.size != b.size) continue
                var dot = 0f
                for (k in a.indices) dot += a[k] * b[k]
                if (dot < weak) weak = dot
                sum += dot
                pairs++
            }
        }
        return if (pairs == 0) 0f to 0f else weak to (sum / pairs).toFloat()
    }

    /**
     * Best similarity between any background clip and any of the enrolled
     * phrase clips; -1 when nothing is comparable.
     */
    fun phraseBackgroundOverlap(vectors: List<FloatArray>, background: List<FloatArray>): Float {
        var max = -1f
        for (p in vectors) {
            // Returns -1 when there are no phrase vectors or no same-size background clip.
            val s = best(background, p)
            if (s > max) max = s
        }
        return max
    }

    fun load(ctx: Context): Print? {
        val p = SecureStore.prefs(ctx, PREFS) ?: return null
        val blob = p.getString(K_VECTORS, null) ?: return null
        // Decode failures of any kind, such as bad Base64 or a short buffer, mean no print rather
        // than a crash.
        val vectors = runCatching { decode(blob) }.getOrNull() ?: return null
        // A print with too few samples is a partial/corrupt enrollment → none.
        if (vectors.size < REQUIRED_SAMPLES) return null
        val bgBlob = p.getString(K_BACKGROUND, null)
        val background = if (bgBlob != null) {
            // A corrupt background blob becomes empty and is rejected by the check below.
            runCatching { decode(bgBlob) }.getOrNull().orEmpty()
        } else {
            emptyList()
        }
        // A print without background vectors is treated as no print.
        if (background.isEmpty()) return null
        return Print(
            vectors = vectors,
            background = background,
            label = p.getString(K_LABEL, null),
            createdAtMs = p.getLong(K_CREATED, 0L),
            calMin = p.getFloat(K_CAL_MIN, 0f),
            calMean = p.getFloat(K_CAL_MEAN, 0f),
            calBgMax = p.getFloat(K_CAL_BG, -1f),
        )
    }

    /**
     * Persist a full enrollment: phrase clips, background clips and
     * calibration in a single prefs edit. Background is capped at
     * [MAX_BACKGROUND].
     */
    fun save(ctx: Context, vectors: List<FloatArray>, background: List<FloatArray>, label: String?) {
        val p = SecureStore.prefs(ctx, PREFS) ?: return
        val (calMin, calMean) = calibrate(vectors)
        // Calibration overlap is computed against the capped list, so stored cal_bg matches the
        // stored background.
        val bg = background.take(MAX_BACKGROUND)
        // One edit with apply() writes all keys together, so a reader never sees new vectors with
        // old calibration. A null label removes the key.
        p.edit()
            .putString(K_VECTORS, encode(vectors))
            .putString(K_BACKGROUND, encode(bg))
            .putString(K_LABEL, label?.take(40)?.takeIf { it.isNotBlank() })
            .putLong(K_CREATED, System.currentTimeMillis())
            .putFloat(K_CAL_MIN, calMin)
            .putFloat(K_CAL_MEAN, calMean)
            .putFloat(K_CAL_BG, phraseBackgroundOverlap(vectors, bg))
            .apply()
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, PREFS)
    }

    /** Phrase and background similarity of [embedding] against [print]. */
    fun score(print: Print, embedding: FloatArray): Score =
        Score(best(print.vectors, embedding), best(print.background, embedding))

    /** Best (max) dot product of [candidate] against any same-size vector in
     * [refs] — -1 when none is comparable. */
    private fun best(refs: List<FloatArray>, candidate: FloatArray): Float {
        // -1 is the "nothing comparable" sentinel. Score.isMatch rejects background == -1, so a
        // print whose background clips all differ in size from the attempt never matches.
        var max = -1f
        for (ref in refs) {
            if (ref.size != candidate.size) continue
            var dot = 0f
            for (i in ref.indices) dot += ref[i] * candidate[i]
            if (dot > max) max = dot
        }
        return max
    }

    /** Best (max) similarity of [embedding] against any enrolled phrase vector. */
    fun similarity(print: Print, embedding: FloatArray): Float = best(print.vectors, embedding)

    // ── Serialisation: [count][dim]([dim floats])… little-endian, base64 ──
    private fun encode(vectors: List<FloatArray>): String {
        // Example: 6 vectors of 1536 floats need 4 + 6 × (4 + 6144) = 36892 bytes.
        var bytes = 4
        for (v in vectors) bytes += 4 + v.size * 4
        val buf = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(vectors.size)
        for (v in vectors) {
            buf.putInt(v.size)
            for (f in v) buf.putFloat(f)
        }
        return Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    private fun decode(encoded: String): List<FloatArray> {
        val buf = ByteBuffer.wrap(Base64.decode(encoded, Base64.NO_WRAP)).order(ByteOrder.LITTLE_ENDIAN)
        val count = buf.int
        // A count outside 1..64 yields an empty list, which load treats as no print. Encoding more
        // than 64 vectors would therefore read back as unenrolled.
        if (count !in 1..64) return emptyList()
        val out = ArrayList<FloatArray>(count)
        repeat(count) {
            val dim = buf.int
            // Embeddings are a fixed width — reject anything else as corrupt.
            if (dim != WakeWord.PRINT_DIMS) return emptyList()
            // A truncated blob throws BufferUnderflowException here; load's runCatching turns that
            // into no print.
            out.add(FloatArray(dim) { buf.float })
        }
        return out
    }
}
