package com.selvinex.guardian

import android.content.Context
import android.media.AudioRecord
import android.os.SystemClock

/**
 * One-shot enrollment voiceprint capture.
 *
 * Opens its own short-lived [AudioRecord], listens for enrollment audio, feeds
 * it through the [WakeWord] model and returns the embedding of the loudest
 * frame heard during the window. The [AudioRecord] and the model are released
 * in a `finally` block; the raw PCM buffers are zeroed before they leave scope.
 *
 * Both captures block the calling thread for the length of their window.
 */
object VoiceEnroll {

    /** Sample window over which the loudest utterance is captured. */
    const val SAMPLE_MS: Long = 4_000L

    /**
     * Wider window for background (negative) capture. During the background
     * steps the user is silent, so it has to run longer to gather embeddings.
     */
    const val BACKGROUND_MS: Long = 17_000L

    /**
     * Minimum background embeddings an enrollment must end up with; fewer than
     * this and [captureBackground] reports [BgResult.TooQuiet].
     */
    const val MIN_BACKGROUND: Int = 4

    /** A successful capture carries the extracted embedding and the energy it was found at. */
    sealed class Result {
        class Ok(val vector: FloatArray, val energy: Float) : Result()
        object TooQuiet : Result()
        class Failed(val reason: VoiceListener.Reason) : Result()
    }

    /** A successful background capture carries the embeddings gathered across the window. */
    sealed class BgResult {
        class Ok(val vectors: List<FloatArray>) : BgResult()
        object TooQuiet : BgResult()
        class Failed(val reason: VoiceListener.Reason) : BgResult()
    }

    /**
     * Capture background embeddings while the user stays silent (negative
     * enrollment). Same pretreatment as [captureOne] but a wider window, and it
     * keeps every frame at or above the energy bar instead of only the loudest.
     *
     * The collected embeddings are evenly thinned down to at most [keep].
     * Returns [BgResult.TooQuiet] if fewer than [MIN_BACKGROUND] frames cleared
     * the bar, so the caller can re-record rather than ship a thinner sample.
     */
    fun captureBackground(ctx: Context, keep: Int = 16): BgResult {
        if (!VoiceListener.hasMic(ctx)) return BgResult.Failed(VoiceListener.Reason.NO_PERMISSION)
        val model = WakeWord.tryLoad(ctx, false)
            ?: return BgResult.Failed(VoiceListener.Reason.NO_MODEL)
        // The try/finally has not started yet, so a failed open must close the model here.
        val recorder = VoiceListener.openRecorder()
            ?: return run { model.close(); BgResult.Failed(VoiceListener.Reason.MIC_UNAVAILABLE) }
        val buf = ShortArray(WakeWord.CHUNK)
        val f32 = FloatArray(WakeWord.CHUNK)
        val candidates = ArrayList<FloatArray>()
        try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                return BgResult.Failed(VoiceListener.Reason.MIC_UNAVAILABLE)
            // elapsedRealtime is monotonic, so a wall-clock change cannot stretch or cut the
            // window.
            val deadline = SystemClock.elapsedRealtime() + BACKGROUND_MS
            // An interrupt ends the window early, and whatever was gathered so far is still
            // judged.
            while (SystemClock.elapsedRealtime() < deadline && !Thread.currentThread().isInterrupted) {
                val read = recorder.read(buf, 0, buf.size)
                if (read <= 0) {
                    // Zero reads and other negative codes are retried until the deadline. Only
                    // these two codes end the capture.
                    if (read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION)
                        return BgResult.Failed(VoiceListener.Reason.MIC_LOST)
                    continue
                }
                // The samples are widened without scaling, so they keep the 16-bit range.
                for (k in 0 until read) f32[k] = buf[k].toFloat()
                // The model always gets exactly `read` samples. A full read passes the shared f32
                // buffer itself, and a short read passes a trimmed copy.
                val frame = if (read == f32.size) f32 else f32.copyOf(read)
                for (hit in model.accept(frame)) {
                    // This uses the same 120 bar as captureOne, and a hit at exactly 120 counts in
                    // both.
                    if (hit.energy >= 120f) candidates.add(hit.embedding)
                }
            }
        } catch (e: Exception) {
            // Any exception drops the gathered candidates and is reported as a lost mic.
            return BgResult.Failed(VoiceListener.Reason.MIC_LOST)
        } finally {
            buf.fill(0)
            f32.fill(0f)
            // Each call is wrapped so that a failing stop still lets release and model.close run.
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            model.close()
        }
        if (candidates.size < MIN_BACKGROUND) return BgResult.TooQuiet
        // Thinning keeps the first and last candidates and spreads the rest evenly. With 40
        // candidates and keep 16, it picks indices i*39/15: 0, 2, 5, 7 … 39.
        return BgResult.Ok(thin(candidates, keep))
    }

    /** Evenly subsample [all] down to [keep]; returns [all] as-is when already small enough. */
    internal fun thin(all: List<FloatArray>, keep: Int): List<FloatArray> =
        if (all.size <= keep) all
        else (0 until keep).map { i -> all[(i.toLong() * (all.size - 1) / maxOf(keep - 1, 1)).toInt()] }

    /**
     * Capture a single voiceprint from a [SAMPLE_MS] window.
     *
     * The [AudioRecord] and the model are closed in a finally block; the raw PCM
     * buffers are zeroed before they leave scope.
     *
     * Returns:
     *  - [Result.Ok] with the embedding and peak energy if a loud enough utterance
     *    was heard.
     *  - [Result.TooQuiet] if the model produced frames but never above the energy
     *    threshold, or if it produced none at all during the window.
     *  - [Result.Failed] on permission, model-load, or audio error.
     */
    fun captureOne(ctx: Context): Result {
        if (!VoiceListener.hasMic(ctx)) return Result.Failed(VoiceListener.Reason.NO_PERMISSION)
        val model = WakeWord.tryLoad(ctx, false)
            ?: return Result.Failed(VoiceListener.Reason.NO_MODEL)
        val recorder = VoiceListener.openRecorder()
            ?: return run { model.close(); Result.Failed(VoiceListener.Reason.MIC_UNAVAILABLE) }
        val buf = ShortArray(WakeWord.CHUNK)
        val f32 = FloatArray(WakeWord.CHUNK)
        var best: FloatArray? = null
        var bestEnergy = 0f
        return try {
            recorder.startRecording()
            if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                // Returning from inside the try still runs the finally block, which releases the
                // recorder and model.
                return Result.Failed(VoiceListener.Reason.MIC_UNAVAILABLE)
            val deadline = SystemClock.elapsedRealtime() + SAMPLE_MS
            while (SystemClock.elapsedRealtime() < deadline && !Thread.currentThread().isInterrupted) {
                val read = recorder.read(buf, 0, buf.size)
                if (read <= 0) {
                    if (read == AudioRecord.ERROR_DEAD_OBJECT || read == AudioRecord.ERROR_INVALID_OPERATION)
                        return Result.Failed(VoiceListener.Reason.MIC_LOST)
                    continue
                }
                for (k in 0 until read) f32[k] = buf[k].toFloat()
                val frame = if (read == f32.size) f32 else f32.copyOf(read)
                val hits = model.accept(frame)
                for (hit in hits) {
                    // The comparison is strict and starts from 0, so a hit with energy 0 or below
                    // is never chosen, and ties keep the earlier hit.
                    if (hit.energy > bestEnergy) {
                        bestEnergy = hit.energy
                        best = hit.embedding
                    }
                }
            }
            val emb = best
            // A null emb means no hit ever rose above 0 energy.
            if (emb == null || bestEnergy < 120f) Result.TooQuiet
            else Result.Ok(emb, bestEnergy)
        } catch (e: Exception) {
            Result.Failed(VoiceListener.Reason.MIC_LOST)
        } finally {
            buf.fill(0)
            f32.fill(0f)
            runCatching { recorder.stop() }
            runCatching { recorder.release() }
            model.close()
        }
    }
}
