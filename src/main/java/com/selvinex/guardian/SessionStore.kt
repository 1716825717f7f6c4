/*
 * Keeps the state of one running SOS session (ID, key, next journal seq, check-in deadline, phase,
 * trigger idempotency key, delivery flag and angels) in the prefs file that SecureStore.prefs
 * opens as "ra_secure_session". save writes every field in one edit. updateSeq changes only the
 * seq, and only once a session ID exists. load returns null unless the session ID, key and phase
 * are all present. clear removes the file through SecureStore. Angels are stored as one string of
 * lines, each line holding pipe-separated Base64 fields.
 */
package com.selvinex.guardian

import android.content.Context
import android.content.SharedPreferences
import java.util.Base64

/** In-flight SOS state, kept in the secure session prefs file; cleared on clear(). */
object SessionStore {
    private const val K_SESSION = "session_id"
    private const val K_KEY = "key_b64"
    private const val K_SEQ = "next_seq"
    private const val K_CHECKIN = "checkin_deadline"
    private const val K_PHASE = "phase"
    private const val K_IDEM = "trigger_idem"
    private const val K_DELIVERED = "delivered"
    private const val K_ANGELS = "angels"

    data class Saved(
        val sessionId: String,
        val keyB64: String,
        val nextSeq: Int,
        val checkinDeadlineIso: String?,
        val phase: String,
        val triggerIdemKey: String?,
        val deliveryConfirmed: Boolean,
        val angels: List<AngelUi>,
    )

    fun save(
        ctx: Context,
        sessionId: String,
        keyB64: String,
        nextSeq: Int,
        checkinDeadlineIso: String?,
        phase: String,
        triggerIdemKey: String?,
        deliveryConfirmed: Boolean,
        angels: List<AngelUi>,
    ) {
        /**
         * If SecureStore.prefs returns null, the safe-call chain writes nothing and no error is
         * raised. Putting a null string removes that key, so a later load reads it back as null.
         */
        SecureStore.prefs(ctx, "ra_secure_session")?.edit()
            ?.putString(K_SESSION, sessionId)
            ?.putString(K_KEY, keyB64)
            ?.putInt(K_SEQ, nextSeq)
            ?.putString(K_CHECKIN, checkinDeadlineIso)
            ?.putString(K_PHASE, phase)
            ?.putString(K_IDEM, triggerIdemKey)
            ?.putBoolean(K_DELIVERED, deliveryConfirmed)
            ?.putString(K_ANGELS, encodeAngels(angels))
            ?.apply()
    }

    /** Stores the next journal seq; does nothing when no session is saved. */
    fun updateSeq(ctx: Context, nextSeq: Int) {
        val p = SecureStore.prefs(ctx, "ra_secure_session") ?: return
        // With no session ID stored, no seq is written, so the file never gets a seq without a
        // session.
        if (!p.contains(K_SESSION)) return
        p.edit().putInt(K_SEQ, nextSeq).apply()
    }

    fun load(ctx: Context): Saved? {
        val p = SecureStore.prefs(ctx, "ra_secure_session") ?: return null
        // A missing session ID, key or phase means there is no usable session. The other fields
        // fall back to defaults: seq 0, not delivered, no angels.
        val sid = p.getString(K_SESSION, null) ?: return null
        val key = p.getString(K_KEY, null) ?: return null
        val phase = p.getString(K_PHASE, null) ?: return null
        return Saved(
            sessionId = sid,
            keyB64 = key,
            nextSeq = p.getInt(K_SEQ, 0),
            checkinDeadlineIso = p.getString(K_CHECKIN, null),
            phase = phase,
            triggerIdemKey = p.getString(K_IDEM, null),
            deliveryConfirmed = p.getBoolean(K_DELIVERED, false),
            angels = decodeAngels(p.getString(K_ANGELS, null)),
        )
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, "ra_secure_session")
    }

    // Base64-per-field so names/URLs with | or newlines can't corrupt the angels list.
    private fun toB64(s: String): String =
        Base64.getEncoder().encodeToString(s.toByteArray(Charsets.UTF_8))
    private fun fromB64(s: String): String = String(Base64.getDecoder().decode(s), Charsets.UTF_8)

    private fun encodeAngels(angels: List<AngelUi>): String =
        angels.joinToString("\n") {
            // Base64 output never contains "|" or a newline, so both split points stay
            // unambiguous. For example, id "a1", name "Ann" and notifiable true become
            // "YTE=|QW5u|<url>|1".
            listOf(toB64(it.angelId), toB64(it.displayName), toB64(it.shareUrl), if (it.notifiable) "1" else "0")
                .joinToString("|")
        }

    private fun decodeAngels(s: String?): List<AngelUi> {
        // An empty list encodes to "", so a blank value decodes back to an empty list.
        if (s.isNullOrBlank()) return emptyList()
        return s.lines().mapNotNull { line ->
            val parts = line.split("|")
            // A line with any other field count is skipped. runCatching also drops lines whose
            // Base64 does not decode, so one bad line does not lose the other angels.
            if (parts.size != 4) return@mapNotNull null
            runCatching {
                AngelUi(fromB64(parts[0]), fromB64(parts[1]), fromB64(parts[2]), parts[3] == "1")
            }.getOrNull()
        }
    }
}
