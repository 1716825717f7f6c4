package com.selvinex.guardian

/**
 * Carrier for an incoming guardian proposal: its id, the guardian's name, an
 * optional label and the deadline in epoch milliseconds.
 */
internal data class ProposalPrefill(
    val proposalId: String,
    val guardianName: String,
    val label: String?,
    val deadlineMs: Long,
)
