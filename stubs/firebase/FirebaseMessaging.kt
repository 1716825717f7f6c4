/*
 * Stand-in for Firebase Cloud Messaging (a Google push service that cannot be had here): only the
 * members PushService.kt and PushTokens.kt call. The token is one this install makes and keeps
 * until it is deleted; no message ever arrives from outside.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile private var current: String? = null

    /** This install's token, made on first use. */
    val token: Task<String>
        get() = Task(synchronized(this) { current ?: UUID.randomUUID().toString().also { current = it } })

    /** Drops the token; the next fetch makes a new one. */
    fun deleteToken(): Task<Unit> {
        synchronized(this) { current = null }
        return Task(Unit)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance(): FirebaseMessaging = instance
    }
}

/** A data message: its key-value payload. */
class RemoteMessage(val data: Map<String, String>)

/** The service the push system hands token rotations and data messages to. */
abstract class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
