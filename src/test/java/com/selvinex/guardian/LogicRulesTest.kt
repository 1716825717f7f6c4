/*
 * Plain JUnit tests, without Robolectric, of the pure helpers: TimeFmt's ISO and clock formats;
 * GsmText's folding to GSM-7; GuardianLogic's proposal checks, defaults, status and push parsing;
 * and Routines' reminder times, arm deadlines and text encoding. Times are built with ms in UTC
 * unless a zone is passed, so expected values do not depend on the machine's zone.
 */
package com.selvinex.guardian

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The pure rules the jobs rest on: time formats, GSM-7 text, guardian rules and routines. */
class LogicRulesTest {
    private val utc: ZoneId = ZoneOffset.UTC
    /**
     * Epoch milliseconds for a wall-clock time in the given zone.
     */
    private fun ms(y: Int, mo: Int, d: Int, h: Int, mi: Int, zone: ZoneId = utc) =
        LocalDateTime.of(y, mo, d, h, mi).atZone(zone).toInstant().toEpochMilli()

    @Test fun isoTimestampsRoundTripAndBadInputIsNull() {
        assertEquals("1970-01-01T00:00:00.000Z", TimeFmt.isoFromMs(0))
        // The offset is applied, so 12:00 at +02:00 is 10:00 UTC. Surrounding spaces are trimmed.
        assertEquals(ms(2026, 3, 1, 10, 0), TimeFmt.parseIsoMs("2026-03-01T12:00:00+02:00"))
        assertEquals(ms(2026, 3, 1, 10, 0), TimeFmt.parseIsoMs(" 2026-03-01T10:00:00.000Z "))
        // Unparseable or blank text gives null, not an exception.
        assertNull(TimeFmt.parseIsoMs("yesterday"))
        assertNull(TimeFmt.parseIsoMs(" "))
        // 425 minutes is 7 h 5 min, zero-padded as 07:05.
        assertEquals("07:05", TimeFmt.minuteOfDay(425))
    }

    @Test fun dayTimeShowsTheDateOnlyForAnotherDay() {
        val now = ms(2026, 3, 1, 23, 0)
        // Now is 23:00 on Mar 1. A time later that day shows only the clock, while 00:10 the next
        // day gets the "Mar 2 ·" prefix.
        assertEquals("23:30", TimeFmt.dayTime(ms(2026, 3, 1, 23, 30), now, utc))
        assertEquals("Mar 2 \u00b7 00:10", TimeFmt.dayTime(ms(2026, 3, 2, 0, 10), now, utc))
    }

    @Test fun gsm7FoldsTypographyAndDropsWhatItCannotSend() {
        // Curly quotes become straight, the long dash becomes "-", the euro sign "EUR", square
        // brackets parentheses and the ellipsis three dots.
        assertEquals("Ana's \"ride\" - 5 EUR (now)...", GsmText.toGsm7("Ana’s “ride” — 5 € [now]…"))
        // The surrogate-pair emoji is dropped, and the runs of spaces left around it collapse to
        // single spaces.
        assertEquals("José a b", GsmText.toGsm7("José  a \uD83D\uDE00 b"))
        // An e followed by a combining acute is composed into the single é, which passes through.
        assertEquals("é ü", GsmText.toGsm7("e\u0301 ü"))
        assertTrue(GsmText.isGsm7("Hello @ 12:00"))
        assertFalse(GsmText.isGsm7("a{b}"))
    }

    @Test fun proposalsAreValidatedInOrder() {
        val now = ms(2026, 3, 1, 10, 0)
        val h = GuardianLogic.HOUR_MS
        // The label is checked first: 61 characters fails even though a start 100 hours back would
        // also be wrong.
        assertEquals(GuardianLogic.ProposalProblem.LABEL_TOO_LONG, GuardianLogic.validateProposal(now, now - 100 * h, now, "x".repeat(61)))
        // The label is trimmed before its length is counted, and a start exactly 15 minutes back
        // is still allowed.
        assertNull(GuardianLogic.validateProposal(now, now - 15 * 60_000, now + h, "  " + "x".repeat(60) + "  "))
        assertEquals(GuardianLogic.ProposalProblem.START_TOO_EARLY, GuardianLogic.validateProposal(now, now - 15 * 60_000 - 1, now + h, null))
        // The start may be at most 7 days ahead, so one millisecond more fails.
        assertEquals(GuardianLogic.ProposalProblem.START_TOO_LATE, GuardianLogic.validateProposal(now, now + 7 * 24 * h + 1, now + 8 * 24 * h, null))
        assertEquals(GuardianLogic.ProposalProblem.DEADLINE_NOT_AFTER_START, GuardianLogic.validateProposal(now, now + h, now + h, null))
        // With the start at now, a deadline 24 hours plus 1 ms later is too far.
        assertEquals(GuardianLogic.ProposalProblem.DEADLINE_TOO_FAR, GuardianLogic.validateProposal(now, now, now + 24 * h + 1, null))
        assertNull(GuardianLogic.normalizeLabel("   "))
        // normalizeLabel trims and then cuts to 60 characters, and blank gives null.
        assertEquals(60, GuardianLogic.normalizeLabel(" " + "y".repeat(70))!!.length)
    }

    @Test fun proposalDefaultsRoundAndClamp() {
        val now = ms(2026, 3, 1, 10, 2)
        // From 10:02 and from 10:05 alike the default start is 10:35. The default deadline is
        // three hours later, 13:35.
        assertEquals(ms(2026, 3, 1, 10, 35), GuardianLogic.defaultStart(now))
        assertEquals(ms(2026, 3, 1, 10, 35), GuardianLogic.defaultStart(ms(2026, 3, 1, 10, 5)))
        assertEquals(ms(2026, 3, 1, 13, 35), GuardianLogic.defaultDeadline(GuardianLogic.defaultStart(now)))
        val step = GuardianLogic.STEP_MS
        // A deadline before now is moved to now plus one step.
        assertEquals(now + step, GuardianLogic.prefillDeadline(now - 1, now, step))
        // A deadline 48 hours out is clamped to CHECKIN_MAX_AHEAD_MS minus one step from now.
        assertEquals(now + GuardianLogic.CHECKIN_MAX_AHEAD_MS - step, GuardianLogic.prefillDeadline(now + 48 * GuardianLogic.HOUR_MS, now, step))
    }

    @Test fun sentProposalStatus() {
        assertEquals(GuardianLogic.SentStatus.ArmedUntil(5), GuardianLogic.sentStatus("armed", 5))
        // "armed" without an end time, or no status at all, counts as Sent. Only armed with an end
        // gives ArmedUntil.
        assertEquals(GuardianLogic.SentStatus.Sent, GuardianLogic.sentStatus("armed", null))
        assertEquals(GuardianLogic.SentStatus.Expired, GuardianLogic.sentStatus("expired", null))
        assertEquals(GuardianLogic.SentStatus.Sent, GuardianLogic.sentStatus(null, 5))
    }

    @Test fun pushesRouteByKindOnlyForAWellFormedIdWhenSignedInAndNotDisguised() {
        val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
        // Kind and id are trimmed before matching.
        assertEquals(GuardianLogic.PushEvent.Receipt(id), GuardianLogic.parsePush(mapOf("kind" to " receipt ", "id" to " $id"), false, true))
        assertEquals(GuardianLogic.PushEvent.Guardianship(id), GuardianLogic.parsePush(mapOf("kind" to "guardianship", "id" to id), false, true))
        // With the second argument true, or the third false, no event is returned.
        assertNull(GuardianLogic.parsePush(mapOf("kind" to "proposal", "id" to id), true, true))
        assertNull(GuardianLogic.parsePush(mapOf("kind" to "proposal", "id" to id), false, false))
        // Kind is matched case-sensitively, a short id like "1234" is rejected, and a missing id
        // gives null.
        assertNull(GuardianLogic.parsePush(mapOf("kind" to "Proposal", "id" to id), false, true))
        assertNull(GuardianLogic.parsePush(mapOf("kind" to "proposal", "id" to "1234"), false, true))
        assertNull(GuardianLogic.parsePush(mapOf("kind" to "proposal"), false, true))
    }

    private fun routine(days: Int, start: Int, end: Int, enabled: Boolean = true) = Routines.Routine(1, "R", days, start, end, enabled)

    @Test fun theNextReminderIsFiveMinutesBeforeTheNextStartOnAMatchingDay() {
        val sunday = ms(2026, 3, 1, 9, 0) // 2026-03-01 is a Sunday
        val weekdays = routine(Routines.WEEKDAYS_MASK, 8 * 60, 17 * 60)
        // Starting from Sunday 09:00, a weekday 08:00 routine next reminds on Monday at 07:55,
        // five minutes before its start.
        assertEquals(ms(2026, 3, 2, 7, 55), Routines.nextReminderAt(weekdays, sunday, utc))
        val daily = routine(Routines.ALL_DAYS_MASK, 10 * 60, 11 * 60)
        assertEquals(ms(2026, 3, 1, 9, 55), Routines.nextReminderAt(daily, sunday, utc))
        // At exactly 09:55 the reminder moves to tomorrow, so the current instant itself does not
        // count.
        assertEquals(ms(2026, 3, 2, 9, 55), Routines.nextReminderAt(daily, ms(2026, 3, 1, 9, 55), utc))
        val justAfterMidnight = routine(Routines.dayBit(DayOfWeek.MONDAY), 2, 60)
        // A Monday routine starting at 00:02 reminds at 23:57 on Sunday, so the reminder can fall
        // on the day before.
        assertEquals(ms(2026, 3, 1, 23, 57), Routines.nextReminderAt(justAfterMidnight, sunday, utc))
        // A disabled routine and one with no days both give null.
        assertNull(Routines.nextReminderAt(routine(Routines.ALL_DAYS_MASK, 600, 660, enabled = false), sunday, utc))
        assertNull(Routines.nextReminderAt(routine(0, 600, 660), sunday, utc))
    }

    @Test fun theArmDeadlineIsTheEndOfTheWindowNowIsIn() {
        val night = routine(Routines.dayBit(DayOfWeek.SUNDAY), 22 * 60, 6 * 60)
        // 22:00 to 06:00 wraps midnight and lasts 8 hours. Equal start and end count as a full
        // 1440-minute day.
        assertEquals(8 * 60, Routines.durationMinutes(night))
        assertEquals(1440, Routines.durationMinutes(routine(1, 300, 300)))
        val mondayEnd = ms(2026, 3, 2, 6, 0)
        // At 03:00 Monday the Sunday-night window is open, so the deadline is its end, 06:00
        // Monday.
        assertEquals(mondayEnd, Routines.armDeadlineAt(night, ms(2026, 3, 2, 3, 0), utc))
        // Five minutes before the start, arming already uses that end. One minute earlier, it
        // gives null.
        assertEquals(mondayEnd, Routines.armDeadlineAt(night, ms(2026, 3, 1, 21, 55), utc))
        assertNull(Routines.armDeadlineAt(night, ms(2026, 3, 1, 21, 54), utc))
        // At the end instant itself the window is over.
        assertNull(Routines.armDeadlineAt(night, mondayEnd, utc))
    }

    @Test fun routinesSurviveEncodingAndBadRecordsAreDropped() {
        val r = Routines.Routine(3, "Night | shift\nA", 0x55, 1320, 360, true)
        val back = Routines.decode(Routines.encode(listOf(r)))
        // A name with a pipe and a newline survives encode and decode, as do the mask, both
        // minutes and the flag.
        assertEquals(listOf("3 Night | shift\nA 85 1320 360 true"), back.map { "${it.id} ${it.name} ${it.daysMask} ${it.startMinute} ${it.endMinute} ${it.enabled}" })
        // Records are split by newlines and fields by "|". The line with id "x" and the line
        // "broken" are dropped.
        val odd = Routines.decode("x|Tg==|1|1|1|1\n4|Tg==|255|2000|-5|0\nbroken")
        assertEquals(1, odd.size)
        // The kept record is clamped: mask 255 becomes 0x7F, start 2000 becomes 1439, end -5
        // becomes 0, and "0" reads as disabled.
        assertEquals(listOf(4, 0x7F, 1439, 0, 0), odd.map { listOf(it.id, it.daysMask, it.startMinute, it.endMinute, if (it.enabled) 1 else 0) }.single())
        assertTrue(Routines.decode("").isEmpty())
    }
}
