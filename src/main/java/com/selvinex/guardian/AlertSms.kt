package com.selvinex.guardian

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.telephony.SmsManager
import androidx.core.content.ContextCompat

/** The alert SMS to Angels with a stored phone number. */
object AlertSms {

    /** Drops spaces, dashes, dots and brackets; a leading + is kept. */
    fun normalizePhone(phone: String): String = phone.trim().replace(Regex("[\\s\\-.()\\[\\]]"), "")

    fun hasPermission(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED

    /**
     * Sends [message] to [phone]; false when sending failed. The message is GSM-7 (see
     * [buildMessage]), so one SMS holds 160 characters and each part of a longer one 153.
     */
    fun send(ctx: Context, phone: String, message: String): Boolean = try {
        val sms = ctx.getSystemService(SmsManager::class.java)!!
        if (message.length <= 160) sms.sendTextMessage(phone, null, message, null, null)
        else sms.sendMultipartTextMessage(phone, null, ArrayList(message.chunked(153)), null, null)
        true
    } catch (_: Exception) {
        false
    }

    /** The alert text with the guardian's name (or a neutral stand-in) and the share link, in GSM-7. */
    fun buildMessage(ctx: Context, guardian: String?, shareUrl: String): String {
        val who = guardian?.takeIf { it.isNotBlank() } ?: ctx.getString(R.string.sms_someone_you_know)
        return GsmText.toGsm7(ctx.getString(R.string.sms_alert_body, who, shareUrl))
    }
}
