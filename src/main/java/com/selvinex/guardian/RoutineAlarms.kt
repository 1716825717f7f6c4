/*
 * Keeps one pending reminder alarm at the earliest upcoming reminder time across all stored
 * routines, and runs the reminder notification and a single follow-up alarm. sync rebuilds the
 * alarm from the routine list. RoutineReceiver calls postReminder and scheduleRenudge when the
 * alarm fires, then calls sync again. Every alarm targets RoutineReceiver under a fixed request
 * code and action, so scheduling again replaces the earlier alarm of that kind, and a cancel
 * rebuilds the same intent. onReminderOpened and cancelAll remove the follow-up alarm and the
 * notification.
 */
package com.selvinex.guardian

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.ZoneId

/**
 * Routine opening reminders: one computed "next fire" alarm re-derived from the routine list,
 * a dedicated channel, and a single re-nudge if the reminder goes unanswered.
 */
object RoutineAlarms {
    /**
     * Both ensureChannel and postReminder use this channel, so every reminder lands on the same
     * high-importance channel.
     */
    private const val CHANNEL_ID = "ra_routines"

    /**
     * Separate request codes keep the reminder alarm, the re-nudge alarm and the notification tap
     * intent from overwriting each other's PendingIntent.
     */
    private const val RC_REMIND = 4022
    private const val RC_RENUDGE = 4023
    private const val RC_OPEN = 4024

    /**
     * A fixed id means each post replaces the previous reminder. The re-nudge check and the
     * cancels find the notification by this id.
     */
    const val NOTIF_ID = 4021

    const val ACTION_REMIND = "com.selvinex.guardian.ROUTINE_REMIND"
    const val ACTION_RENUDGE = "com.selvinex.guardian.ROUTINE_RENUDGE"
    const val ACTION_ROUTINE_ARM = "com.selvinex.guardian.ROUTINE_ARM"
    const val EXTRA_ROUTINE_ID = "routine_id"
    const val EXTRA_FIRED_AT = "fired_at"

    private const val RENUDGE_MS = 10 * 60_000L

    internal fun ensureChannel(ctx: Context) {
        Notifs.ensureChannel(ctx, CHANNEL_ID, R.string.routines_channel_name,
            NotificationManager.IMPORTANCE_HIGH)
    }

    /**
     * Before Android 12 no permission is needed, so the result is true. From Android 12 on,
     * AlarmManager is asked, and a missing service counts as false.
     */
    fun canExact(ctx: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() == true

    /** Recompute the single next reminder across all routines and schedule it, or cancel it if none. */
    fun sync(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val zone = ZoneId.systemDefault()
        val now = System.currentTimeMillis()
        // Routines with no next reminder are dropped, and the earliest time wins. For example,
        // 06:30 beats 07:00. If nothing remains, next is null.
        val next = Routines.load(ctx).mapNotNull { r -> Routines.nextReminderAt(r, now, zone)?.let { at -> at to r.id } }
            .minByOrNull { it.first }
        val intent = Intent(ctx, RoutineReceiver::class.java).setAction(ACTION_REMIND)
            .apply { next?.let { putExtra(EXTRA_ROUTINE_ID, it.second) } }
        val pi = PendingIntent.getBroadcast(ctx, RC_REMIND, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Alarm matching ignores extras, so this cancels any reminder alarm set earlier, whatever
        // routine id it carried.
        if (next == null) { am.cancel(pi); return }
        try {
            // Without exact-alarm permission, or if the exact call is refused, the alarm may fire
            // anywhere in a 10-minute window starting at the due time.
            if (canExact(ctx)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.first, pi)
            else am.setWindow(AlarmManager.RTC_WAKEUP, next.first, 10 * 60_000L, pi)
        } catch (_: SecurityException) {
            am.setWindow(AlarmManager.RTC_WAKEUP, next.first, 10 * 60_000L, pi)
        }
    }

    /** One re-nudge 10 min after the reminder. */
    internal fun scheduleRenudge(ctx: Context, routineId: Int) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        val intent = Intent(ctx, RoutineReceiver::class.java).setAction(ACTION_RENUDGE)
            .putExtra(EXTRA_ROUTINE_ID, routineId)
        val pi = PendingIntent.getBroadcast(ctx, RC_RENUDGE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The alarm fires once, 10 to 12 minutes from now. Nothing here repeats it.
        am.setWindow(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RENUDGE_MS,
            2 * 60_000L, pi)
    }

    internal fun cancelRenudge(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java) ?: return
        // No routine id extra is needed, because the match ignores extras.
        val intent = Intent(ctx, RoutineReceiver::class.java).setAction(ACTION_RENUDGE)
        am.cancel(PendingIntent.getBroadcast(ctx, RC_RENUDGE, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    fun cancelAll(ctx: Context) {
        val am = ctx.getSystemService(AlarmManager::class.java)
        if (am != null) {
            for ((rc, action) in listOf(RC_REMIND to ACTION_REMIND, RC_RENUDGE to ACTION_RENUDGE)) {
                val intent = Intent(ctx, RoutineReceiver::class.java).setAction(action)
                am.cancel(PendingIntent.getBroadcast(ctx, rc, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            }
        }
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
    }

    /** Posts the reminder notification; tapping it opens MainActivity to arm the routine. */
    internal fun postReminder(ctx: Context, title: String, body: String, routineId: Int) {
        // EXTRA_FIRED_AT records when this notification was posted, so a re-nudge carries its own,
        // later time.
        val open = Intent(ctx, MainActivity::class.java).setAction(ACTION_ROUTINE_ARM)
            .putExtra(EXTRA_ROUTINE_ID, routineId)
            .putExtra(EXTRA_FIRED_AT, System.currentTimeMillis())
        Notifs.post(ctx, CHANNEL_ID, R.string.routines_channel_name, NotificationManager.IMPORTANCE_HIGH,
            NOTIF_ID, RC_OPEN, title, body, open)
    }

    /** User opened the app from the reminder: cancel the re-nudge and the notification. */
    fun onReminderOpened(ctx: Context) {
        // Without this, the re-nudge alarm would still fire. Its handler only returns early if the
        // notification is gone.
        cancelRenudge(ctx)
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_ID)
    }
}
