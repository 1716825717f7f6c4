package com.selvinex.guardian

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.launch

/**
 * Receives FCM token rotations and data messages. New tokens are uploaded when a
 * session exists; messages are parsed and handed to [GuardianNotify].
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        val ctx = applicationContext
        // With no stored login the rotated token is neither uploaded nor remembered.
        if (!PushTokens.ensureApiSession(ctx)) return
        PushTokens.scope.launch {
            PushTokens.upload(ctx, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val ctx = applicationContext
        val signedIn = PushTokens.ensureApiSession(ctx)
        val data = message.data
        // Unparseable or unwanted messages come back null and are dropped.
        val ev = GuardianLogic.parsePush(data, SettingsStore.isDisguise(ctx), signedIn) ?: return
        // A failing handler is swallowed so one bad message can't crash the service.
        runCatching { GuardianNotify.handle(ctx, ev) }
    }
}
