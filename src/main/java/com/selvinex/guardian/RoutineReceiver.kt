/*
 * Handles the routine alarms and the system broadcasts that can move them. A reminder broadcast
 * picks the routines due around now, posts one combined notification, starts the follow-up alarm
 * and reschedules through RoutineAlarms.sync. The follow-up re-posts only while the first
 * notification is still showing. Boot, clock, timezone and app-update broadcasts only reschedule.
 */
package com.selvinex.guardian

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.ZoneId

/**
 * Fires routine opening reminders: posts one notification for the due routines, re-nudges
 * once if unanswered, and re-derives the schedule after boot/time/timezone/package changes.
 */
class RoutineReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        when (intent.action) {
            RoutineAlarms.ACTION_REMIND -> {
                val zone = ZoneId.systemDefault()
                val now = System.currentTimeMillis()
                // Routines whose next occurrence (looking back 20 min) falls within the next 3 min.
                val due = Routines.load(ctx).filter { r ->
                    val next = Routines.nextReminderAt(r, now - 20 * 60_000L, zone)
                    // The 20-minute look-back lets a late delivery, such as one at the end of a
                    // 10-minute window, still count the routine as due.
                    next != null && next <= now + 3 * 60_000L
                }
                // Disguise mode suppresses the notification, but sync below still runs.
                if (due.isNotEmpty() && !SettingsStore.isDisguise(ctx)) {
                    // With several routines due, only the first one's id goes to the tap intent
                    // and the re-nudge.
                    val r = due.first()
                    val time = fmtMinute(r.startMinute)
                    val title = ctx.getString(R.string.routine_notif_title)
                    val text = if (due.size == 1)
                        ctx.getString(R.string.routine_notif_body, r.name, time)
                    else ctx.getString(R.string.routine_notif_body_multi, due.size, time)
                    RoutineAlarms.postReminder(ctx, title, text, r.id)
                    RoutineAlarms.scheduleRenudge(ctx, r.id)
                }
                // This runs whether or not anything was posted, so the alarm moves on to the next
                // reminder.
                RoutineAlarms.sync(ctx)
            }
            RoutineAlarms.ACTION_RENUDGE -> {
                val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
                // Only if the reminder notification is still showing.
                val stillThere = nm.activeNotifications.any { it.id == RoutineAlarms.NOTIF_ID }
                if (!stillThere || SettingsStore.isDisguise(ctx)) return
                // A missing extra gives -1. A routine that no longer exists ends the handler with
                // no post.
                val id = intent.getIntExtra(RoutineAlarms.EXTRA_ROUTINE_ID, -1)
                val r = Routines.get(ctx, id) ?: return
                RoutineAlarms.postReminder(ctx, ctx.getString(R.string.routine_notif_title),
                    ctx.getString(R.string.routine_notif_renudge, r.name, 10), r.id)
            }
            // Each of these broadcasts can change the wall-clock times already scheduled, so the
            // alarm is rebuilt.
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED ->
                RoutineAlarms.sync(ctx)
        }
    }

    private fun fmtMinute(minute: Int): String = TimeFmt.minuteOfDay(minute)
}
