/*
 * Persists a single sign-in as five keys in the secure auth file and reads it back. save writes
 * all five keys in one edit, load rebuilds them into Saved, and clear wipes the whole file. All
 * three go through SecureStore, and when it yields no prefs, a write is dropped and a read gives
 * null.
 */
package com.selvinex.guardian

import android.content.Context

/** The signed-in account's tokens and name, kept in the secure auth file. */
object AuthStore {
    private const val K_ACCESS = "access_token"
    private const val K_REFRESH = "refresh_token"
    private const val K_USER = "user_id"
    private const val K_NAME = "display_name"
    private const val K_EXPIRES = "expires_at_ms"

    data class Saved(
        val accessToken: String,
        val refreshToken: String,
        val userId: String,
        val displayName: String?,
        val expiresAtMs: Long,
    )

    fun save(ctx: Context, accessToken: String, refreshToken: String, userId: String, displayName: String?, expiresAtMs: Long) {
        /**
         * When SecureStore.prefs returns null, the ?. chain skips every put and nothing is saved,
         * with no error to the caller. A null displayName given to putString removes that key, so
         * load then returns null for it.
         */
        SecureStore.prefs(ctx, SecureStore.FILE_AUTH)?.edit()
            ?.putString(K_ACCESS, accessToken)
            ?.putString(K_REFRESH, refreshToken)
            ?.putString(K_USER, userId)
            ?.putString(K_NAME, displayName)
            ?.putLong(K_EXPIRES, expiresAtMs)
            ?.apply()
    }

    /** The saved sign-in, or null when none is stored. */
    fun load(ctx: Context): Saved? {
        val p = SecureStore.prefs(ctx, SecureStore.FILE_AUTH) ?: return null
        // Only the access token decides whether a sign-in exists. The other keys fall back to an
        // empty string, null or 0L, so a returned Saved can hold an empty refreshToken or userId
        // and an expiry of 0.
        val access = p.getString(K_ACCESS, null) ?: return null
        return Saved(
            access,
            p.getString(K_REFRESH, null).orEmpty(),
            p.getString(K_USER, null).orEmpty(),
            p.getString(K_NAME, null),
            p.getLong(K_EXPIRES, 0L),
        )
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, SecureStore.FILE_AUTH)
    }
}
