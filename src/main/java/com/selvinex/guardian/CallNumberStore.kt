/*
 * Keeps one call number under a single key in its own secure file. get yields null when none is
 * set or the file can't be opened, set overwrites it, and clear deletes the file.
 */
package com.selvinex.guardian

import android.content.Context

/** The guardian call number, kept on this device. */
object CallNumberStore {
    private const val K_NUMBER = "call_number"

    fun get(ctx: Context): String? = SecureStore.prefs(ctx, SecureStore.FILE_CALL_NUMBER)?.getString(K_NUMBER, null)

    fun set(ctx: Context, number: String) {
        SecureStore.prefs(ctx, SecureStore.FILE_CALL_NUMBER)?.edit()?.putString(K_NUMBER, number)?.apply()
    }

    fun clear(ctx: Context) {
        SecureStore.clearFile(ctx, SecureStore.FILE_CALL_NUMBER)
    }
}
