package com.selvinex.guardian

import android.util.Base64
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Point encryption:
 *
 *   - AES-GCM, random 96-bit IV, 128-bit authentication tag
 *   - AAD = <session_id>.<seq>   (UTF-8)
 *   - the plaintext is the tracker-frame JSON object
 *
 * IVs and ciphertext are encoded as BASE64URL without padding.
 */
object Crypto {

    private const val B64_FLAGS = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    private val rng = SecureRandom()

    fun b64url(bytes: ByteArray): String = Base64.encodeToString(bytes, B64_FLAGS)

    /** Raw AES session key together with its base64url form [b64]. */
    class SessionKey(val raw: ByteArray) {
        val b64: String = b64url(raw)
    }

    fun generateSessionKey(): SessionKey {
        // 32 random bytes make this an AES-256 key.
        val raw = ByteArray(32).also { rng.nextBytes(it) }
        return SessionKey(raw)
    }

    fun importSessionKey(b64: String): SessionKey =
        SessionKey(Base64.decode(b64, B64_FLAGS))

    data class Encrypted(val iv: String, val ciphertext: String)

    fun encryptPoint(
        key: SessionKey,
        sessionId: String,
        seq: Int,
        frameJson: String
    ): Encrypted {
        // A fresh random 12-byte IV is drawn on every call and never derived from seq, because GCM
        // must never reuse an IV under the same key.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.raw, "AES"), GCMParameterSpec(128, iv))
        // The AAD binds each ciphertext to its session id and seq, so decrypting with a different
        // pair fails tag verification.
        cipher.updateAAD("$sessionId.$seq".toByteArray(Charsets.UTF_8))
        val ct = cipher.doFinal(frameJson.toByteArray(Charsets.UTF_8)) // ciphertext + 16-byte tag
        return Encrypted(b64url(iv), b64url(ct))
    }

    /** Builds the tracker-frame JSON. Null values serialize as JSON null. */
    fun frameJson(
        lat: Double,
        lng: Double,
        accuracyM: Double?,
        speedMps: Double?,
        heading: Double?,
        recordedAt: String
    ): String {
        val o = JSONObject()
        o.put("lat", lat)
        o.put("lng", lng)
        // JSONObject.put with a null value would remove the key, so JSONObject.NULL keeps the
        // field present as null.
        o.put("accuracy_m", accuracyM ?: JSONObject.NULL)
        o.put("speed_mps", speedMps ?: JSONObject.NULL)
        o.put("heading", heading ?: JSONObject.NULL)
        o.put("recorded_at", recordedAt)
        return o.toString()
    }
}
