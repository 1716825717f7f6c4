package com.selvinex.guardian

import android.content.Context
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.util.Base64

/** Alarm-style Routines: user-named, multi-day, timer-bounded reminders.
 *  Times are minutes since local midnight; days are a 7-bit mask
 *  (bit0 = Monday … bit6 = Sunday). */
object Routines {

    /** Reminder fires this many minutes before a routine starts (the warning). */
    const val LEAD_MINUTES = 5
    /** Re-nudge interval in minutes. */
    const val RENUDGE_MINUTES = 10
    /** Tolerance in milliseconds for a routine running late. */
    const val LATE_TOLERANCE_MS = 20L * 60 * 1000
    /** Most routines kept on save. */
    const val MAX_ROUTINES = 8

    const val ALL_DAYS_MASK = 0x7F
    /** Monday through Friday. */
    const val WEEKDAYS_MASK = 0x1F

    /** Bit for a day (MON=1<<0 … SUN=1<<6). DayOfWeek.value-1 maps Mon..Sun → 0..6. */
    fun dayBit(day: DayOfWeek): Int = 1 shl (day.value - 1)

    class Routine(
        val id: Int,
        val name: String,
        val daysMask: Int,        // 0 = disabled/disarmed; ≥1 = armable + reminder days
        val startMinute: Int,     // 0..1439
        val endMinute: Int,       // 0..1439 (== start is a full-day window)
        val enabled: Boolean,
    ) {
        fun copyWith(
            name: String = this.name, daysMask: Int = this.daysMask, startMinute: Int = this.startMinute,
            endMinute: Int = this.endMinute, enabled: Boolean = this.enabled,
        ) = Routine(
            id,
            name,
            daysMask,
            startMinute,
            endMinute,
            enabled,
        )
    }

    /** Length in minutes of the armed window. start==end is a full-day window. */
    fun durationMinutes(r: Routine): Int {
        // Wraps negative differences into 0..1439, e.g. start 1320 (22:00), end 360 (06:00) gives
        // -960, then 480 minutes.
        val d = ((r.endMinute - r.startMinute) % 1440 + 1440) % 1440
        return if (d == 0) 1440 else d
    }

    /** Next reminder fire time strictly after [afterMs] — the start
     *  minus the 5-minute lead. */
    fun nextReminderAt(r: Routine, afterMs: Long, zone: ZoneId): Long? {
        if (!r.enabled || r.daysMask == 0) return null
        val start = LocalTime.of(r.startMinute / 60, r.startMinute % 60)
        val leadMs = LEAD_MINUTES * 60L * 1000
        var date = Instant.ofEpochMilli(afterMs).atZone(zone).toLocalDate()
        repeat(9) { // today + a week covers any day-mask + the safety margin.
            if (r.daysMask and dayBit(date.dayOfWeek) != 0) {
                // The lead can push the fire time onto the previous evening, e.g. start 00:02
                // fires at 23:57 the day before.
                val fireAt = date.atTime(start).atZone(zone).toInstant().toEpochMilli() - leadMs
                // A start earlier today has already passed, so the loop moves on to the next
                // matching day.
                if (fireAt > afterMs) return fireAt
            }
            date = date.plusDays(1)
        }
        return null
    }

    /**
     * End of the scheduled window (including its lead) that [nowMs] falls in,
     * or null when [nowMs] is outside every window or the routine has no days.
     */
    fun armDeadlineAt(r: Routine, nowMs: Long, zone: ZoneId): Long? {
        if (r.daysMask == 0) return null
        val start = LocalTime.of(r.startMinute / 60, r.startMinute % 60)
        val durMs = durationMinutes(r) * 60L * 1000
        val leadMs = LEAD_MINUTES * 60L * 1000
        // A window that began yesterday and runs past midnight still contains nowMs today.
        var date = Instant.ofEpochMilli(nowMs).atZone(zone)
            .toLocalDate().minusDays(1) // start from yesterday to cover midnight-crossing tails
        repeat(10) {
            if (r.daysMask and dayBit(date.dayOfWeek) != 0) {
                val nightStart = date.atTime(start).atZone(zone).toInstant().toEpochMilli()
                val nightEnd = nightStart + durMs
                if (nowMs >= nightStart - leadMs && nowMs < nightEnd) return nightEnd
                // Days are visited in order, so the first window not yet ended is the only
                // candidate; being before its lead means no window is active.
                if (nowMs < nightEnd) return null // next window has not begun yet
            }
            date = date.plusDays(1)
        }
        return null
    }

    // --- persistence: encrypted prefs, one record per line ---
    private const val K_LIST = "routines"

    /**
     * The name is Base64 so a '|' or newline typed by the user cannot break the field or record
     * split.
     */
    fun encode(list: List<Routine>): String = list.joinToString("\n") { r ->
        val name = Base64.getEncoder().encodeToString(r.name.toByteArray(Charsets.UTF_8))
        "${r.id}|$name|${r.daysMask}|${r.startMinute}|${r.endMinute}|${if (r.enabled) 1 else 0}"
    }

    fun decode(text: String): List<Routine> = buildList {
        for (line in text.lines()) {
            val p = line.split("|")
            // Malformed lines are skipped. Empty text yields one empty line and so an empty list.
            if (p.size != 6) continue
            // A bad number or bad Base64 drops only this record, not the whole list.
            val r = runCatching {
                Routine(
                    id = p[0].toInt(),
                    name = String(Base64.getDecoder().decode(p[1]), Charsets.UTF_8),
                    daysMask = p[2].toInt() and ALL_DAYS_MASK, // enforce mask boundary
                    startMinute = p[3].toInt().coerceIn(0, 1439),
                    endMinute = p[4].toInt().coerceIn(0, 1439),
                    enabled = p[5] == "1",
                )
            }.getOrNull() ?: continue
            add(r)
        }
    }

    fun load(ctx: Context): List<Routine> =
        SecureStore.prefs(ctx, SecureStore.FILE_ROUTINES)?.getString(K_LIST, null)
            ?.let(::decode) ?: emptyList()

    fun save(ctx: Context, list: List<Routine>) {
        SecureStore.prefs(ctx, SecureStore.FILE_ROUTINES)?.edit()
            ?.putString(K_LIST, encode(list.take(MAX_ROUTINES)))?.apply()
        // Sync runs even when the file could not be opened and nothing was written.
        RoutineAlarms.sync(ctx) // keep device alarms in step with any edit
    }

    fun get(ctx: Context, id: Int): Routine? = load(ctx).firstOrNull { it.id == id }

    /** Wipe the whole routines file and cancel its alarms. */
    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, SecureStore.FILE_ROUTINES)
        RoutineAlarms.cancelAll(ctx)
    }
}
