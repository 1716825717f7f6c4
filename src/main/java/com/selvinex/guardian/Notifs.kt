package com.selvinex.guardian

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * Guardian's own cancellable alert notifications. Each alert gets its own channel
 * and notification id, and tapping opens [openIntent].
 *
 * Cancellation is the caller's job, so this object just posts.
 */
object Notifs {

    /** Creates [channelId] if absent. Safe to call repeatedly. */
    fun ensureChannel(ctx: Context, channelId: String, channelNameRes: Int, importance: Int) {
        // With no NotificationManager nothing is created; post() still runs and its notify is
        // skipped the same way.
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Importance only takes effect on first creation; for an existing channel Android keeps
        // its settings, so later values are ignored.
        if (nm.getNotificationChannel(channelId) == null) {
            nm.createNotificationChannel(
                NotificationChannel(channelId, ctx.getString(channelNameRes), importance)
            )
        }
    }

    /**
     * Posts (or replaces, by [notifId]) one of Guardian's own alerts. [title]/[body]
     * are used as-is. [openIntent] is the PendingIntent's target.
     */
    fun post(
        ctx: Context,
        channelId: String,
        channelNameRes: Int,
        importance: Int,
        notifId: Int,
        requestCode: Int,
        title: String,
        body: String,
        openIntent: Intent,
    ) {
        // On API 26+ a notification posted to a missing channel is dropped, so the channel must
        // exist before notify.
        ensureChannel(ctx, channelId, channelNameRes, importance)
        // Start in a new task, reusing the activity if it is already on top.
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // With FLAG_UPDATE_CURRENT, an equal intent under the same requestCode replaces the extras
        // of the earlier PendingIntent, so alerts sharing a request code open with the latest
        // extras.
        val contentPi = PendingIntent.getActivity(
            ctx, requestCode, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notif = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.ic_menu_recent_history)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(contentPi)
            .setAutoCancel(true)
            .build()
        try {
            // Reusing notifId replaces the shown alert instead of adding a second one.
            ctx.getSystemService(NotificationManager::class.java)?.notify(notifId, notif)
        } catch (e: SecurityException) {
            // Notification permission denied; nothing is posted.
        }
    }
}
