package com.selvinex.guardian

import android.content.Context

/**
 * "Was this exact (user, FCM device token) already registered with the backend?"
 * Stored through [SecureStore] in the "ra_push" file.
 */
object PushRegistryStore {

    fun isCurrent(ctx: Context, userId: String, token: String): Boolean {
        // An unavailable store reads as not current, so the caller registers again.
        val p = SecureStore.prefs(ctx, "ra_push") ?: return false
        // Both must match; a new user with the same token still counts as not registered.
        return p.getString("uid", null) == userId && p.getString("token", null) == token
    }

    fun remember(ctx: Context, userId: String, token: String) {
        SecureStore.prefs(ctx, "ra_push")?.edit()?.putString("uid", userId)?.putString("token", token)?.apply()
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, "ra_push")
    }
}
