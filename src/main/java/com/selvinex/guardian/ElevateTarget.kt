package com.selvinex.guardian

/** An angel targeted for elevation, with an optional prefilled e-mail and a resend flag. */
internal data class ElevateTarget(
    val angelId: String,
    val name: String,
    val prefillEmail: String?,
    val resend: Boolean
)
