/*
 * Texts each angel's share link to its paired phone, counts successes and failures, then stores
 * one summary note in smsNote.
 */
package com.selvinex.guardian

internal suspend fun SessionController.maybeSendAlertSms(withPhone: List<Pair<AngelUi, String>>, guardian: String?) {
    var sent = 0
    var failed = 0
    withPhone.forEach { (angel, phone) ->
        val ok = AlertSms.send(appContext, phone, AlertSms.buildMessage(appContext, guardian, angel.shareUrl))
        if (ok) sent++ else failed++
    }
    val note = when {
        // This check must come first: an empty list also leaves failed at 0, so otherwise it would
        // report zero texts sent.
        withPhone.isEmpty() -> appContext.getString(R.string.err_sms_no_numbers)
        failed == 0 -> appContext.getString(R.string.err_sms_texted, sent)
        else -> appContext.getString(R.string.err_sms_texted_partial, sent, failed)
    }
    update { it.copy(smsNote = note) }
}
