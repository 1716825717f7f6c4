package com.selvinex.guardian

/** A row of My Angels: the Angel, its invite status and whether a phone number is stored for it. */
data class AngelContactUi(
    val angelId: String,
    val displayName: String,
    val hasPhone: Boolean,
    val status: String,
) {
    val confirmed: Boolean get() = status == "confirmed"
}
