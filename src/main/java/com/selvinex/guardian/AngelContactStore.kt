package com.selvinex.guardian

import android.content.Context

/** Angels' phone numbers for the alert SMS, by angel id, kept only on this device. */
object AngelContactStore {
    fun getPhone(ctx: Context, angelId: String): String? =
        SecureStore.prefs(ctx, SecureStore.FILE_ANGEL_CONTACTS)?.getString(angelId, null)

    fun hasPhone(ctx: Context, angelId: String): Boolean = getPhone(ctx, angelId) != null

    fun setPhone(ctx: Context, angelId: String, phone: String) {
        SecureStore.prefs(ctx, SecureStore.FILE_ANGEL_CONTACTS)?.edit()?.putString(angelId, phone)?.apply()
    }

    fun removePhone(ctx: Context, angelId: String) {
        SecureStore.prefs(ctx, SecureStore.FILE_ANGEL_CONTACTS)?.edit()?.remove(angelId)?.apply()
    }
}
