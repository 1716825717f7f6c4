package com.selvinex.guardian

import android.content.Context
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Registers this install's FCM device token with the backend and removes it
 * again on unregister. Registration requires an API session; the per-(user,token)
 * [PushRegistryStore] check avoids re-registering an unchanged token.
 */
object PushTokens {

    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later ones; IO because
     * Tasks.await blocks.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun ensureApiSession(ctx: Context): Boolean {
        if (Api.hasSession()) return true
        // In-memory session is empty after a cold start, e.g. a process started by a push, so
        // restore from stored auth.
        val auth = AuthStore.load(ctx) ?: return false
        Api.restoreSession(
            auth.accessToken,
            auth.refreshToken,
            auth.expiresAtMs,
            auth.displayName,
            auth.userId,
        )
        // Restoring can still leave no session, so report the actual state.
        return Api.hasSession()
    }

    /**
     * Fetches this install's FCM token and registers it with the backend - best-effort,
     * and skipped when this (user, token) pair is already current unless [force] is set.
     */
    fun registerAsync(ctx: Context, force: Boolean = false) {
        if (!Api.hasSession()) return
        scope.launch {
            runCatching {
                // Tasks.await blocks and throws on the main thread, so this must stay on the IO
                // scope.
                val token = Tasks.await(FirebaseMessaging.getInstance().token)
                if (token.isNullOrBlank()) return@runCatching
                val userId = Api.currentUserId() ?: return@runCatching
                if (force || !PushRegistryStore.isCurrent(ctx, userId, token)) {
                    Api.registerPushToken(token)
                    // Remembered only after the backend call returns; a throw leaves the store
                    // stale so the next call retries.
                    PushRegistryStore.remember(ctx, userId, token)
                }
            }
        }
    }

    /** Used by [PushService]'s rotation path. Skips silently when there's no user yet. */
    internal fun upload(ctx: Context, token: String) {
        runCatching {
            val userId = Api.currentUserId() ?: return // no session yet
            Api.registerPushToken(token)
            PushRegistryStore.remember(ctx, userId, token)
        }
    }

    /** Removes THIS device's push registration. The JWT and user id are captured
     *  before the work starts. The Firebase token deletion is independently
     *  best-effort.
     */
    fun unregisterAsync(ctx: Context) {
        // Credentials are read now, since the session may be gone by the time the coroutine runs.
        val accessToken = Api.currentAccessToken()
        val userId = Api.currentUserId()
        // Cleared first so a later sign-in registers again even if the backend call below fails.
        PushRegistryStore.clear(ctx)
        scope.launch {
            val token = runCatching {
                Tasks.await(FirebaseMessaging.getInstance().token)
            }.getOrNull()
            if (accessToken != null && userId != null && !token.isNullOrBlank()) {
                runCatching {
                    Api.unregisterPushToken(accessToken, userId, token)
                }
            }
            // Runs even when the unregister call was skipped or failed; the next token fetch
            // yields a new token.
            runCatching { Tasks.await(FirebaseMessaging.getInstance().deleteToken()) }
        }
    }
}
