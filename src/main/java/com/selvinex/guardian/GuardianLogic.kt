package com.selvinex.guardian

import java.time.Instant
import java.time.ZoneId

/**
 * Guardian — pure scheduling / decision rules.
 *
 * No Android APIs, no I/O. Holds the rules that decide what a check-in
 * proposal may say, how push payloads are routed and how a sent proposal
 * is shown.
 */
object GuardianLogic {

    // Proposal window rules. All ms.
    const val STEP_MS = 15 * 60 * 1000L
    const val HOUR_MS = 60 * 60 * 1000L
    const val CHECKIN_MAX_AHEAD_MS = 24 * 60 * 60 * 1000L         // prefilled deadline < now + 24 h
    const val START_DEFAULT_OFFSET_MS = 30 * 60 * 1000L           // default start: now + 30 min
    const val START_ROUND_MS = 5 * 60 * 1000L                     // default start rounds up to 5 min
    const val DEADLINE_DEFAULT_OFFSET_MS = 3 * 60 * 60 * 1000L      // +3 h from start
    const val DEADLINE_MAX_AFTER_START_MS = 24 * 60 * 60 * 1000L   // deadline ≤ start + 24 h
    const val START_MAX_AHEAD_MS = 7 * 24 * 60 * 60 * 1000L        // start ≤ now + 7 d

    const val LABEL_MAX = 60

    /**
     * Clamp a proposed deadline so it lies at least [stepMs] after now and at
     * least [stepMs] before now + [CHECKIN_MAX_AHEAD_MS].
     */
    fun prefillDeadline(proposedDeadlineMs: Long, nowMs: Long, stepMs: Long): Long =
        proposedDeadlineMs.coerceIn(nowMs + stepMs, nowMs + CHECKIN_MAX_AHEAD_MS - stepMs)
    /**
     * A start up to 15 min in the past still passes validateProposal, so a form that was opened a
     * little earlier is not rejected.
     */
    const val START_PAST_TOLERANCE_MS = 15 * 60 * 1000L

    /**
     * Compares calendar dates in the given zone, so two instants minutes apart on either side of
     * local midnight count as different days.
     */
    fun isSameLocalDay(aMs: Long, bMs: Long, zone: ZoneId): Boolean {
        val da = Instant.ofEpochMilli(aMs).atZone(zone).toLocalDate()
        val db = Instant.ofEpochMilli(bMs).atZone(zone).toLocalDate()
        return da == db
    }

    // ---- receipts -----------------------------------------------------

    /** What the statuses screen shows for a sent proposal. */
    sealed class SentStatus {
        data class ArmedUntil(val untilMs: Long) : SentStatus()
        object Expired : SentStatus()
        /** Anything that is neither armed with a known end nor expired. */
        object Sent : SentStatus()
    }

    /**
     * "armed" with no end time falls back to Sent rather than Expired. A null or unknown status
     * also gives Sent.
     */
    fun sentStatus(status: String?, armedUntilMs: Long?): SentStatus = when (status) {
        "armed" -> armedUntilMs?.let { SentStatus.ArmedUntil(it) } ?: SentStatus.Sent
        "expired" -> SentStatus.Expired
        else -> SentStatus.Sent
    }

    // ---- push routing -------------------------------------------------

    private val UUID_RE = Regex(
        "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
    )

    fun isUuid(s: String?): Boolean = s != null && UUID_RE.matches(s)

    sealed class PushEvent {
        abstract val id: String
        data class Guardianship(override val id: String) : PushEvent()
        data class Proposal(override val id: String) : PushEvent()
        data class Receipt(override val id: String) : PushEvent()
    }

    /**
     * Route a push's data payload to an event. Nothing is routed while
     * disguised or signed out, an `id` that is not a well-formed UUID drops
     * the push, and only the known `kind` values map to an event.
     */
    fun parsePush(
        data: Map<String, String>,
        disguise: Boolean,
        signedIn: Boolean
    ): PushEvent? {
        if (disguise || !signedIn) return null
        // The id and kind are trimmed before matching. Kind matching is case-sensitive, and a
        // missing id drops the push.
        val id = data["id"]?.trim() ?: return null
        if (!isUuid(id)) return null
        return when (data["kind"]?.trim()) {
            "guardianship" -> PushEvent.Guardianship(id)
            "proposal" -> PushEvent.Proposal(id)
            "receipt" -> PushEvent.Receipt(id)
            else -> null
        }
    }

    enum class ProposalProblem {
        START_TOO_EARLY,
        START_TOO_LATE,
        DEADLINE_NOT_AFTER_START,
        DEADLINE_TOO_FAR,
        LABEL_TOO_LONG
    }

    fun defaultStart(nowMs: Long): Long {
        val raw = nowMs + START_DEFAULT_OFFSET_MS
        // This rounds up on epoch milliseconds. Example: raw 10:32:10 becomes 10:35:00, while raw
        // 10:35:00 exactly is kept.
        val rem = raw % START_ROUND_MS
        return if (rem == 0L) raw else raw - rem + START_ROUND_MS
    }

    fun defaultDeadline(startMs: Long): Long = startMs + DEADLINE_DEFAULT_OFFSET_MS

    /**
     * Validate a proposal. `null` means it is acceptable; otherwise the first
     * problem found.
     */
    fun validateProposal(nowMs: Long, startMs: Long, deadlineMs: Long, label: String?): ProposalProblem? {
        // The length is checked on the trimmed label, the same text normalizeLabel keeps. Checks
        // run in this order, so a long label is reported before any time problem.
        if (label != null && label.trim().length > LABEL_MAX) return ProposalProblem.LABEL_TOO_LONG
        if (startMs < nowMs - START_PAST_TOLERANCE_MS) return ProposalProblem.START_TOO_EARLY
        if (startMs > nowMs + START_MAX_AHEAD_MS) return ProposalProblem.START_TOO_LATE
        // A deadline equal to the start is rejected, so the window is always at least 1 ms long.
        if (deadlineMs <= startMs) return ProposalProblem.DEADLINE_NOT_AFTER_START
        if (deadlineMs > startMs + DEADLINE_MAX_AFTER_START_MS) return ProposalProblem.DEADLINE_TOO_FAR
        return null
    }

    /** Trim, treat blank as absent, and clamp to [LABEL_MAX] for storage. */
    fun normalizeLabel(label: String?): String? {
        val t = label?.trim().orEmpty()
        return if (t.isEmpty()) null else t.take(LABEL_MAX)
    }
}
