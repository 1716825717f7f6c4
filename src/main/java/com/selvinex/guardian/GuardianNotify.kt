package com.selvinex.guardian

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.json.JSONException

/**
 * Push → local notification for the guardian events.
 *
 * The push only identifies the event; the notification text is built from
 * String resources and a freshly fetched Api record, never from the payload.
 */
object GuardianNotify {

    private const val CHANNEL_ID = "guardian"

    // All Guardian notifications share ONE shade slot per kind so a burst
    // of pushes updates instead of stacking.
    const val NOTIF_PROPOSAL = 4031
    private const val NOTIF_RECEIPT = 4032

    private const val RC_PROPOSAL = 4034
    private const val RC_RECEIPT = 4035

    const val ACTION_PROPOSAL_OPEN = "com.selvinex.guardian.PROPOSAL_OPEN"
    const val ACTION_GUARDED_OPEN = "com.selvinex.guardian.GUARDED_OPEN"
    const val EXTRA_PROPOSAL_ID = "proposal_id"
    const val EXTRA_FIRED_AT = "fired_at"

    /**
     * Each kind has its own notification id and request code. Sharing one with another kind would
     * make the two replace each other in the shade.
     */
    private const val NOTIF_INVITE = 4033
    private const val RC_INVITE = 4036
    const val ACTION_HOME_OPEN = "com.selvinex.guardian.HOME_OPEN"

    /**
     * Handle one routed push. Does a blocking network read, so it must not
     * run on the main thread. Silent whenever there is nothing to show.
     */
    @Throws(ApiException::class, JSONException::class)
    fun handle(ctx: Context, ev: GuardianLogic.PushEvent) {
        when (ev) {
            is GuardianLogic.PushEvent.Proposal -> {
                // If the pushed id is not among my proposals, the push ends silently. The same
                // happens when the deadline cannot be parsed.
                val p = Api.fetchMyProposals().find { it.proposalId == ev.id } ?: return
                val deadline = TimeFmt.parseIsoMs(p.proposedCheckinDeadlineIso) ?: return
                val who = p.guardianDisplayName.ifBlank {
                    ctx.getString(R.string.guardian_name_fallback)
                }
                val deadlineStr = TimeFmt.dayTime(deadline)
                val text = if (p.label.isNullOrBlank()) {
                    ctx.getString(R.string.guardian_notif_proposal_body, deadlineStr)
                } else {
                    ctx.getString(R.string.guardian_notif_proposal_body_label, p.label, deadlineStr)
                }
                val open = Intent(ctx, MainActivity::class.java)
                    .setAction(ACTION_PROPOSAL_OPEN)
                    .putExtra(EXTRA_PROPOSAL_ID, p.proposalId)
                post(
                    ctx, NOTIF_PROPOSAL, RC_PROPOSAL,
                    title = ctx.getString(R.string.guardian_notif_proposal_title, who),
                    body = text, open = open
                )
            }
            is GuardianLogic.PushEvent.Receipt -> {
                val r = Api.fetchMySentProposals().find { it.proposalId == ev.id } ?: return
                // Only the armed receipt notifies.
                val armedUntilMs =
                    TimeFmt.parseIsoMs(r.armedUntilIso) ?: return // armed WITHOUT a deadline → no false "ends at"
                // armedUntilMs is non-null here, so this passes only when the status is exactly
                // "armed".
                if (GuardianLogic.sentStatus(r.status, armedUntilMs) !is GuardianLogic.SentStatus.ArmedUntil) return
                val who = r.protectedDisplayName.ifBlank {
                    ctx.getString(R.string.guardian_name_fallback)
                }
                val open = Intent(ctx, MainActivity::class.java)
                    .setAction(ACTION_GUARDED_OPEN)
                post(
                    ctx, NOTIF_RECEIPT, RC_RECEIPT,
                    title = ctx.getString(R.string.guardian_notif_receipt_title, who),
                    body = ctx.getString(
                        R.string.guardian_notif_receipt_body,
                        TimeFmt.dayTime(armedUntilMs)
                    ),
                    open = open
                )
            }
            is GuardianLogic.PushEvent.Guardianship -> {
                val invites = Api.fetchMyGuardianInvites()
                // If the pushed id has no match, the first open invite is shown instead. Only an
                // empty list stays silent, so the text may name a different invite than the one
                // pushed.
                val inv = invites
                    .find { it.guardianshipId == ev.id }
                    ?: invites.firstOrNull() ?: return
                val who = inv.protectedDisplayName.ifBlank {
                    ctx.getString(R.string.guardian_name_fallback)
                }
                val open = Intent(ctx, MainActivity::class.java)
                    .setAction(ACTION_HOME_OPEN)
                post(
                    ctx, NOTIF_INVITE, RC_INVITE,
                    title = ctx.getString(R.string.guardian_notif_invite_title),
                    body = ctx.getString(R.string.guardian_notif_invite_body, who),
                    open = open
                )
            }
        }
    }

    /** Dismiss the proposal notification once it has been seen in-app. */
    fun onProposalOpened(ctx: Context) {
        // Only the proposal slot is cleared. A missing NotificationManager makes this a no-op.
        ctx.getSystemService(NotificationManager::class.java)?.cancel(NOTIF_PROPOSAL)
    }

    fun cancelAll(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // This must list every id posted above, or a notification would survive after everything
        // is cleared.
        listOf(NOTIF_PROPOSAL, NOTIF_RECEIPT, NOTIF_INVITE).forEach { nm.cancel(it) }
    }

    private fun post(
        ctx: Context,
        notifId: Int,
        requestCode: Int,
        title: String,
        body: String,
        open: Intent
    ) {
        // Stamp the firing time on the intent.
        open.putExtra(EXTRA_FIRED_AT, System.currentTimeMillis())
        // The caller's Intent is changed in place. Its fired_at is set just before posting, not
        // when the push arrived.
        Notifs.post(
            ctx, CHANNEL_ID, R.string.guardian_channel_name, NotificationManager.IMPORTANCE_HIGH,
            notifId, requestCode, title, body, open
        )
    }
}
