package com.selvinex.guardian

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException

/** Shared timestamp formatting. */
object TimeFmt {
    /**
     * Output is always UTC with a literal "Z" and milliseconds. For example, 0 formats as
     * "1970-01-01T00:00:00.000Z".
     */
    val ISO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val HHMM = DateTimeFormatter.ofPattern("HH:mm")
    // Cross-day events show the date so a "08:05" on a different day is never ambiguous.
    private val DAY_HHMM = DateTimeFormatter.ofPattern("MMM d \u00b7 HH:mm")

    fun isoFromMs(ms: Long): String = ISO.format(Instant.ofEpochMilli(ms))
    fun nowIso(): String = ISO.format(Instant.now())

    /** ISO-8601 timestamp (UTC "Z" or with an offset) -> epoch ms; null if blank or unparseable. */
    fun parseIsoMs(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        val s = iso.trim()
        // If Instant.parse fails to parse, OffsetDateTime.parse is tried next. Any other exception
        // also yields null rather than throwing.
        return try {
            Instant.parse(s).toEpochMilli()
        } catch (e: DateTimeParseException) {
            try {
                OffsetDateTime.parse(s).toInstant().toEpochMilli()
            } catch (e1: Exception) {
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * This uses the device zone and never shows the date; use dayTime when the day may differ.
     */
    fun hhmm(ms: Long): String =
        Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(HHMM)

    /** "HH:mm" when the timestamp is on today's local-calendar day, otherwise "MMM d · HH:mm" so it's not mistaken for today. */
    fun dayTime(ms: Long, nowMs: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        val formatter = if (GuardianLogic.isSameLocalDay(ms, nowMs, zone)) HHMM else DAY_HHMM
        return Instant.ofEpochMilli(ms).atZone(zone).format(formatter)
    }

    /** Minute of the day -> "HH:mm". */
    fun minuteOfDay(minute: Int): String = "%02d:%02d".format(minute / 60, minute % 60)
}
