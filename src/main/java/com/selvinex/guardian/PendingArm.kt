package com.selvinex.guardian

/**
 * Pending arming request: the chosen deadline (may be null) plus the
 * [SessionController.ArmProposal] it belongs to, if any.
 */
internal data class PendingArm(val deadlineIso: String?, val proposal: SessionController.ArmProposal? = null)
