/*
 * Keeps one decoy session's fields in the "ra_secure_decoy" preferences file obtained from
 * SecureStore. When that file can't be opened, save and updateSeq do nothing and load returns
 * null. load yields a record only once save has stored all fields, updateSeq advances the sequence
 * of an existing session, and clear wipes the file.
 */
package com.selvinex.guardian

import android.content.Context

/**
 * Persists the decoy session state (access token, session id, key, next seq and
 * expiry) in the secure decoy preferences file.
 */
object DecoyStore {
    private const val K_TOKEN = "access_token"
    private const val K_SESSION = "session_id"
    private const val K_KEY = "key_b64"
    private const val K_SEQ = "next_seq"
    private const val K_UNTIL = "decoy_until_ms"

    data class Saved(
        val accessToken: String,
        val sessionId: String,
        val keyB64: String,
        val nextSeq: Int,
        val decoyUntilMs: Long
    )

    fun save(
        ctx: Context,
        accessToken: String,
        sessionId: String,
        keyB64: String,
        nextSeq: Int,
        decoyUntilMs: Long
    ) {
        val p = SecureStore.prefs(ctx, "ra_secure_decoy") ?: return
        p.edit()
            .putString(K_TOKEN, accessToken)
            .putString(K_SESSION, sessionId)
            .putString(K_KEY, keyB64)
            .putInt(K_SEQ, nextSeq)
            .putLong(K_UNTIL, decoyUntilMs)
            .apply()
    }

    fun updateSeq(ctx: Context, nextSeq: Int) {
        val p = SecureStore.prefs(ctx, "ra_secure_decoy") ?: return
        // Without a saved session id the sequence isn't written, so a lone counter never appears
        // without its session.
        if (!p.contains(K_SESSION)) return
        p.edit().putInt(K_SEQ, nextSeq).apply()
    }

    fun load(ctx: Context): Saved? {
        val p = SecureStore.prefs(ctx, "ra_secure_decoy") ?: return null
        val token = p.getString(K_TOKEN, null) ?: return null
        val session = p.getString(K_SESSION, null) ?: return null
        val key = p.getString(K_KEY, null) ?: return null
        val until = p.getLong(K_UNTIL, 0L)
        // A missing expiry reads as 0, so the record counts as absent.
        if (until <= 0L) return null
        // A missing sequence starts at 0.
        return Saved(token, session, key, p.getInt(K_SEQ, 0), until)
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, "ra_secure_decoy")
    }
}
