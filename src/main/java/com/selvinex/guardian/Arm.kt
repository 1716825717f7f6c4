package com.selvinex.guardian

import kotlinx.coroutines.delay

suspend fun armFlow(checkinDeadlineIso: String?, proposal: SessionController.ArmProposal?) {
    val ok = SessionController.performArm(checkinDeadlineIso)
    // No marking when arming failed or there is no proposal to mark.
    if (!ok || proposal == null) return

    // Убираем заявку из списка локально, без перезагрузки с сервера.
    SessionController.update { s ->
        s.copy(
            proposals = s.proposals.filter { it.proposalId != proposal.proposalId },
        )
    }

    // Маркерный вызов: при tell=true передаём срок арма, при tell=false — без него.
    // Один ретрай с паузой.
    val armedUntil = if (proposal.tell) checkinDeadlineIso else null
    // Failures are caught here and do not undo the arm that already succeeded.
    var marked = runCatching {
        Api.proposalArmed(proposal.proposalId, proposal.tell, armedUntil)
    }.isSuccess
    if (!marked) {
        // Exactly one retry, after a fixed pause.
        delay(SessionController.PROPOSAL_MARK_RETRY_DELAY_MS)
        marked = runCatching {
            Api.proposalArmed(proposal.proposalId, proposal.tell, armedUntil)
        }.isSuccess
    }
    // Отметить заявку не удалось, а защитника нужно было оповестить — показываем тост.
    if (!marked && proposal.tell) {
        // A blank guardian name is replaced by the fallback string.
        val who = proposal.guardianName.ifBlank {
            SessionController.appContext.getString(R.string.guardian_name_fallback)
        }
        SessionController.update {
            it.copy(proposalTellNote = SessionController.appContext.getString(R.string.armed_proposal_tell_failed, who))
        }
    }
}
