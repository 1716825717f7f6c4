package com.selvinex.guardian

/** An Angel of the armed session, with the share link that carries the session key. */
data class AngelUi(
    val angelId: String,
    val displayName: String,
    val shareUrl: String,
    val notifiable: Boolean,
)
