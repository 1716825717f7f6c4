package com.selvinex.guardian

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.concurrent.ConcurrentHashMap

/**
 * Encrypted key-value storage backed by Keystore-protected AES (MasterKey).
 *
 * Storage is grouped into named FILES (SharedPreferences names) so resetting one
 * feature never wipes another. Each file keeps its own cached instance.
 *
 * Resilience: if a file becomes unreadable, creating it throws. We then delete
 * the bad file and retry once; if that also fails we treat it as "no data"
 * instead of crashing.
 */
object SecureStore {
    // Named storage files.
    const val FILE_SESSION = "ra_secure_session"
    const val FILE_AUTH = "ra_secure_auth"
    const val FILE_NOTES = "ra_secure_notes"
    const val FILE_CALL_NUMBER = "ra_secure_callnum"
    const val FILE_VOICEPRINT = "ra_secure_voiceprint"
    const val FILE_ANGEL_CONTACTS = "ra_secure_angels"
    const val FILE_DECOY = "ra_secure_decoy"
    const val FILE_ROUTINES = "ra_secure_routines"
    const val FILE_PUSH = "ra_push"

    @Volatile private var masterKey: MasterKey? = null
    private val cache = ConcurrentHashMap<String, SharedPreferences>()

    /**
     * Double-checked locking builds the key once. The volatile field makes the published key
     * visible to other threads.
     */
    private fun masterKey(ctx: Context): MasterKey = masterKey ?: synchronized(this) {
        masterKey ?: MasterKey.Builder(ctx.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build().also { masterKey = it }
    }

    fun prefs(ctx: Context, fileName: String): SharedPreferences? {
        cache[fileName]?.let { return it }
        val app = ctx.applicationContext
        val inst = try {
            build(app, fileName)
        } catch (e: Exception) {
            // Corrupted/unreadable file — wipe it and retry once so it can recover.
            deleteFile(app, fileName)
            // A second failure yields null, which callers treat as no stored data.
            try { build(app, fileName) } catch (e2: Exception) { null }
        }
        // If another thread cached an instance first, that cached one stays.
        if (inst != null) cache.putIfAbsent(fileName, inst)
        return inst
    }

    private fun build(app: Context, fileName: String): SharedPreferences =
        EncryptedSharedPreferences.create(
            app, fileName, masterKey(app),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    /** Wipe a single feature's file (e.g. just notes, just the decoy). */
    fun clearFile(ctx: Context, fileName: String) {
        try {
            prefs(ctx, fileName)?.edit()?.clear()?.apply()
        } catch (e: Exception) {
            // If clearing throws, the file is removed outright instead.
            deleteFile(ctx, fileName)
        }
    }

    private fun deleteFile(app: Context, fileName: String) {
        // The cache entry is dropped first so the next prefs() call rebuilds instead of returning
        // an instance for a deleted file.
        cache.remove(fileName)
        try { app.deleteSharedPreferences(fileName) } catch (_: Exception) {}
    }
}
