package com.selvinex.guardian

import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Blocking HTTP client over Supabase REST and Edge Functions, built on HttpURLConnection.
 * Invoke from a background thread, never the main thread.
 *
 * Auth model: email + password (or email OTP) → Supabase access/refresh JWT. The client attaches
 * the access JWT and refreshes it (single-flight) near expiry or on an auth failure.
 */
object Api {

    @Volatile private var appContextRef: Context? = null

    /** Bind the app context once at startup so API error messages can be localized. */
    fun bindContext(ctx: Context) { appContextRef = ctx.applicationContext }

    /** Localized API error message; degrades to [fallback] if no context was bound. */
    private fun str(resId: Int, fallback: String, vararg args: Any): String =
        appContextRef?.getString(resId, *args) ?: fallback

    /** Error code used for transport failures (no connection). */
    const val OFFLINE_CODE = "client_offline"

    @Volatile private var accessToken: String? = null
    @Volatile private var refreshToken: String? = null
    /** Access-token expiry, epoch millis (0 = unknown — then only an auth failure triggers refresh). */
    @Volatile private var accessExpiryMs: Long = 0L
    @Volatile private var userId: String = ""
    @Volatile private var displayName: String? = null

    // Refresh this long before expiry so requests never race the wall clock.
    private const val PROACTIVE_SKEW_MS = 90_000L
    /**
     * Shared by both provisioning selects so the query with has_step_up_password and the one
     * without stay in step.
     */
    private const val PROVISIONING_COLUMNS = "coverage_state,days_until_end,grace_ends_at"
    private fun nowTs(): String = TimeFmt.nowIso()
    private val refreshLock = Any()

    // ---------- Auth lifecycle hooks ----------

    /**
     * Fired only when refresh is certain to be unrecoverable. Not fired on transient failures
     * (offline, non-definitive errors): those leave [hasSession] true so the next auth-failure
     * retry can recover.
     */
    @Volatile var onUnrecoverableAuth: (() -> Unit)? = null

    /** Fired whenever a session is set (sign-in, refresh, restore) with the new token's expiry. */
    @Volatile var onSessionChanged: ((expiryMs: Long) -> Unit)? = null

    fun hasSession(): Boolean = accessToken != null
    fun currentAccessToken(): String? = accessToken

    /** Access-token expiry as known by the client (0 = unknown). */
    fun sessionExpiryMs(): Long = accessExpiryMs

    /** Restore persisted tokens on launch. */
    fun restoreSession(accessToken: String, refreshToken: String, expiresAtMs: Long, displayName: String?, userId: String) {
        this.accessToken = accessToken
        // A blank persisted refresh token is stored as null, so a later refresh reports
        // UNRECOVERABLE.
        this.refreshToken = refreshToken.ifBlank { null }
        // A stored expiry of 0 or less falls back to the JWT exp claim, and stays 0 if that claim
        // is unreadable.
        this.accessExpiryMs = if (expiresAtMs > 0) expiresAtMs else decodeExpMs(accessToken)
        // A blank userId or null name leaves the current value, so a restore never wipes a known
        // one.
        if (userId.isNotBlank()) this.userId = userId
        if (displayName != null) this.displayName = displayName
        onSessionChanged?.invoke(this.accessExpiryMs)
    }

    /** Adopt an access-only JWT, but only when no session is held yet. */
    fun setAccessOnly(accessToken: String) {
        // An existing session is never replaced. refreshToken is null whenever accessToken is null
        // in this object, so this session reports UNRECOVERABLE once a refresh is needed.
        if (this.accessToken == null) {
            this.accessToken = accessToken
            this.accessExpiryMs = decodeExpMs(accessToken)
            onSessionChanged?.invoke(accessExpiryMs)
        }
    }

    fun clearSession() {
        // This clears in-memory state only. Nothing here calls AuthStore or fires
        // onSessionChanged.
        accessToken = null; refreshToken = null; accessExpiryMs = 0L; userId = ""; displayName = null
    }

    fun setDisplayName(name: String) {
        displayName = name
        val ctx = appContextRef
        val at = accessToken
        if (ctx != null && at != null) {
            // The name is persisted only when a context is bound and a session is held; otherwise
            // it stays in memory.
            AuthStore.save(ctx, at, refreshToken.orEmpty(), userId, displayName, accessExpiryMs)
        }
    }

    private fun applySession(res: AuthResult, persist: Boolean) {
        accessToken = res.accessToken
        // A token response without a refresh token keeps the previous one.
        if (res.refreshToken.isNotBlank()) refreshToken = res.refreshToken
        accessExpiryMs = if (res.expiryMs > 0) res.expiryMs else decodeExpMs(res.accessToken)
        if (res.userId.isNotBlank()) userId = res.userId
        if (res.displayName != null) displayName = res.displayName
        if (persist) {
            val ctx = appContextRef
            if (ctx != null) AuthStore.save(
                ctx, accessToken!!, refreshToken.orEmpty(), userId, displayName, accessExpiryMs
            )
        }
        // Fires after persisting, with the resolved expiry, which is 0 when unknown.
        onSessionChanged?.invoke(accessExpiryMs)
    }

    /** Exchange the rolling refresh token for a fresh session (single-flight) and report the outcome. */
    private fun refreshLocked(triedToken: String): RefreshOutcome = synchronized(refreshLock) {
        // Another in-flight call already refreshed past the token we sent with — retry is safe.
        if (accessToken != null && accessToken != triedToken) return RefreshOutcome.REFRESHED
        // No refresh token means refresh can never succeed, so this reports UNRECOVERABLE, not
        // TRANSIENT. This covers access-only sessions and a blank persisted refresh token.
        val rt = refreshToken ?: return RefreshOutcome.UNRECOVERABLE
        return try {
            // applySession runs inside the lock, so accessToken is replaced before a waiting
            // caller reaches the token check at the top. Moving it outside would let that caller
            // refresh again with a refresh token that has since been replaced.
            applySession(doRefresh(rt), persist = true)
            RefreshOutcome.REFRESHED
        } catch (e: ApiException) {
            // Transport failures (status 0 / offline), server errors (5xx) and rate limiting (429)
            // are transient; any other server rejection is final.
            if (e.status == 0 || e.code == OFFLINE_CODE || e.status >= 500 || e.status == 429) RefreshOutcome.TRANSIENT
            else RefreshOutcome.UNRECOVERABLE
        } catch (_: Exception) {
            // Any non-ApiException counts as transient, for example a JSONException from
            // parseTokenResponse when a 2xx body lacks access_token. onUnrecoverableAuth does not
            // fire for these.
            RefreshOutcome.TRANSIENT
        }
    }

    /**
     * Outcome of a refresh attempt. [onUnrecoverableAuth] fires only on [UNRECOVERABLE]; transient
     * failures keep [hasSession] true so callers proceed with the current token.
     */
    private enum class RefreshOutcome { REFRESHED, TRANSIENT, UNRECOVERABLE }

    /** Proactively refresh the session shortly before expiry. False when no usable session remains. */
    fun ensureFresh(): Boolean {
        val tok = accessToken ?: return false
        val exp = accessExpiryMs
        // An expiry of 0 is unknown and skips the proactive refresh, leaving only the auth-failure
        // path. Example: exp = 1_000_000_000 ms refreshes once the clock reaches 999_910_000.
        if (exp > 0 && System.currentTimeMillis() >= exp - PROACTIVE_SKEW_MS &&
            refreshLocked(tok) == RefreshOutcome.UNRECOVERABLE
        ) {
            onUnrecoverableAuth?.invoke()
            return false
        }
        // Both REFRESHED and TRANSIENT end here. A transient failure still returns true and keeps
        // the near-expired token in use.
        return accessToken != null
    }

    /** Single-flight refresh. Never throws; true only when a refreshed token is in place. */
    fun forceRefresh(): Boolean {
        val tok = accessToken ?: return false
        // TRANSIENT and UNRECOVERABLE both return false. Unlike ensureFresh and authedRequest,
        // this never fires onUnrecoverableAuth.
        return refreshLocked(tok) == RefreshOutcome.REFRESHED
    }

    // ---------- HTTP ----------

    private data class Resp(val status: Int, val text: String)

    private fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): Resp {
        var c: HttpURLConnection? = null
        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // c is set inside apply so the catch can disconnect even when setup or the body
                // write throws before conn is assigned.
                c = this
                requestMethod = method
                // 15 s to connect and 20 s per read. A timeout is an IOException, so it surfaces
                // as OFFLINE_CODE.
                connectTimeout = 15_000
                readTimeout = 20_000
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
                if (body != null) {
                    doOutput = true
                    // The body is written in full before responseCode is read below.
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conn.responseCode
            // errorStream is null when an error response carries no body, and inputStream is tried
            // then.
            val stream = if (status in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            // A null stream gives an empty text, which the JSON parsers reject and map to their
            // generic errors.
            val text = stream?.use { it.bufferedReader(Charsets.UTF_8).readText() } ?: ""
            Resp(status, text)
        } catch (e: IOException) {
            // Transport failures surface as a stable OFFLINE_CODE so callers can distinguish "offline".
            runCatching { c?.disconnect() }
            // Status 0 with OFFLINE_CODE is what refreshLocked reads as TRANSIENT. Only
            // IOException is mapped here, and other exceptions propagate unchanged.
            throw ApiException(OFFLINE_CODE, str(R.string.err_api_no_connection, "No connection."), 0)
        }
    }

    /** Signed-in request headers: anon apikey + the user's access JWT as Bearer. */
    private fun authedHeaders(
        jwt: String,
        idempotencyKey: String?,
        withClientTs: Boolean,
    ): MutableMap<String, String> {
        val h = mutableMapOf(
            "Content-Type" to "application/json",
            "apikey" to Config.SUPABASE_ANON_KEY,
            "Authorization" to "Bearer $jwt",
            "X-Client" to "android/0.1",
        )
        if (idempotencyKey != null) h["Idempotency-Key"] = idempotencyKey
        // The timestamp is taken each time headersFor builds headers. A retry after refresh
        // therefore carries a newer X-Client-Ts but the same Idempotency-Key.
        if (withClientTs) h["X-Client-Ts"] = nowTs()
        return h
    }

    /** Build headers for one attempt with the given bearer ([tok]). */
    private fun headersFor(
        idempotencyKey: String?, withClientTs: Boolean, accept: String?, prefer: String?, tok: String,
    ): Map<String, String> = authedHeaders(tok, idempotencyKey, withClientTs).also { h ->
        if (accept != null) h["Accept"] = accept
        if (prefer != null) h["Prefer"] = prefer
    }

    /**
     * Signed-in request with refresh. Sends with the current access token; on an auth failure it
     * refreshes and, when a token is in place afterwards, retries once. If refresh definitively
     * failed, [onUnrecoverableAuth] fires and the original response is returned.
     *
     * Pass [retryOnAuthFailure] = false for requests that must not be sent twice.
     */
    private fun authedRequest(
        method: String,
        url: String,
        idempotencyKey: String? = null,
        withClientTs: Boolean = false,
        body: String? = null,
        accept: String? = null,
        prefer: String? = null,
        retryOnAuthFailure: Boolean = true,
    ): Resp {
        // The result is ignored. When refresh is unrecoverable, onUnrecoverableAuth has already
        // fired, and the check below still decides on the current accessToken.
        ensureFresh()
        // With no token, this throws a 401-coded ApiException before any network call.
        var tokenUsed = accessToken ?: throw ApiException("unauthenticated", str(R.string.err_api_signed_out, "Signed out."), 401)
        var r = request(method, url, headersFor(idempotencyKey, withClientTs, accept, prefer, tokenUsed), body)
        // Only a server auth rejection leads to a refresh. Transport failures have already thrown
        // OFFLINE_CODE from request.
        if (retryOnAuthFailure && isAuthFailure(r)) {
            when (refreshLocked(tokenUsed)) {
                RefreshOutcome.REFRESHED -> {
                    // Either we refreshed or another caller did while we waited on the lock;
                    // in both cases accessToken holds the token to retry with.
                    val fresh = accessToken
                    // accessToken can be null here if clearSession ran after the refresh. In that
                    // case no retry is made and the original auth-failure response is returned.
                    if (fresh != null) {
                        tokenUsed = fresh
                        // The retry resends the same body and Idempotency-Key, and only the bearer
                        // and X-Client-Ts differ. Its result is returned as is, so one call sends
                        // at most two requests.
                        r = request(method, url, headersFor(idempotencyKey, withClientTs, accept, prefer, tokenUsed), body)
                    }
                }
                // The original auth-failure response is returned, and callers turn it into an
                // ApiException via parseError.
                RefreshOutcome.UNRECOVERABLE -> onUnrecoverableAuth?.invoke()
                RefreshOutcome.TRANSIENT -> { /* return the original response */ }
            }
        }
        return r
    }

    /** True only for a server auth rejection (expired/invalid JWT) — not network errors. */
    private fun isAuthFailure(r: Resp): Boolean = when {
        // Any 401 counts. A 400 or 403 counts only when the body mentions JWT together with
        // expired or invalid, for example "JWT expired".
        r.status == 401 -> true
        (r.status == 403 || r.status == 400) &&
            r.text.contains("JWT", true) &&
            (r.text.contains("expired", true) || r.text.contains("invalid", true)) -> true
        else -> false
    }

    private fun parseError(status: Int, text: String): ApiException {
        return try {
            // A non-JSON body, such as an HTML error page, lands in the catch and gets the generic
            // message with the status.
            val o = JSONObject(text)
            val e = o.optJSONObject("error")
            if (e != null) {
                ApiException(
                    e.optString("code", "internal"),
                    e.optString("message", str(R.string.err_api_generic, "Something went wrong.")),
                    status,
                )
            } else if (o.has("code") || o.has("message")) {
                // {code,message} without the "error" envelope.
                ApiException(
                    o.optString("code", "internal"),
                    o.optString("message", str(R.string.err_api_generic, "Something went wrong.")),
                    status,
                )
            } else {
                ApiException("internal", str(R.string.err_api_generic_status, "Something went wrong ($status).", status), status)
            }
        } catch (_: Exception) {
            ApiException("internal", str(R.string.err_api_generic_status, "Something went wrong ($status).", status), status)
        }
    }

    // ---------- Auth ----------

    data class AuthResult(
        val accessToken: String,
        val refreshToken: String,
        val userId: String,
        val email: String,
        val displayName: String?,
        val expiryMs: Long,
    )

    /** Map an error from the auth endpoints (sign-in, OTP, verify, refresh) to an [ApiException]. */
    private fun parseAuthError(status: Int, text: String): ApiException {
        return try {
            val o = JSONObject(text)
            // Several error keys are possible; prefer the human description if present.
            val msg = firstNonBlank(
                o.optString("error_description"), o.optString("msg"), o.optString("message"), o.optString("error"),
            )
            // The literal "auth_error" comes last, so the code is never blank.
            val code = firstNonBlank(o.optString("error_code"), o.optString("error"), "auth_error")
            // A blank msg means none of the four keys had text, so the localized message with the
            // status is used.
            if (msg.isNotBlank()) ApiException(code, msg, status)
            else ApiException("auth_error", str(R.string.err_api_signin_failed, "Sign in failed ($status).", status), status)
        } catch (_: Exception) {
            ApiException("auth_error", str(R.string.err_api_signin_failed, "Sign in failed ($status).", status), status)
        }
    }

    /**
     * Returns "" when every value is blank or none is given.
     */
    private fun firstNonBlank(vararg vals: String): String = vals.firstOrNull { it.isNotBlank() } ?: ""

    private fun parseTokenResponse(text: String): AuthResult {
        val o = JSONObject(text)
        val user = o.optJSONObject("user")
        val meta = user?.optJSONObject("user_metadata")
        // A blank display_name is treated as absent, so applySession keeps the current name.
        val name = meta?.optString("display_name")?.takeIf { it.isNotBlank() }
        // Prefer absolute expires_at; else expires_in (relative). Fall back to the JWT exp claim.
        val expSec = o.optLong("expires_at", 0L)
        val expiresIn = o.optLong("expires_in", 0L)
        // getString throws JSONException when access_token is missing. Sign-in and OTP verify let
        // it escape, and refreshLocked treats it as TRANSIENT.
        val at = o.getString("access_token")
        val expiry = when {
            // expires_at is epoch seconds: 1_700_000_000 becomes 1_700_000_000_000 ms.
            expSec > 0 -> expSec * 1000L
            // expires_in is relative to now: 3600 becomes now + 3_600_000 ms.
            expiresIn > 0 -> System.currentTimeMillis() + expiresIn * 1000L
            else -> decodeExpMs(at)
        }
        return AuthResult(
            accessToken = at,
            refreshToken = o.optString("refresh_token", ""),
            userId = user?.optString("id") ?: "",
            email = user?.optString("email")?.takeIf { it.isNotBlank() } ?: "",
            displayName = name,
            expiryMs = expiry,
        )
    }

    /** Decoded JWT payload claims, or null on any parse failure. */
    private fun jwtPayload(jwt: String): JSONObject? = try {
        val parts = jwt.split(".")
        // Only the payload segment is decoded, using the URL-safe alphabet without padding, as JWT
        // segments are encoded.
        if (parts.size < 2) null
        else JSONObject(String(Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING), Charsets.UTF_8))
    } catch (_: Exception) { null }

    /** Best-effort decode of a JWT's `exp` (seconds) claim → epoch millis; 0 if unavailable. */
    private fun decodeExpMs(jwt: String): Long = jwtPayload(jwt)?.optLong("exp", 0L)?.takeIf { it > 0 }?.times(1000L) ?: 0L

    /** Resolve the current user's id (cached session id, else the access token's `sub` claim). */
    fun currentUserId(): String? {
        // A cached userId wins over the token's sub claim.
        userId.takeIf { it.isNotBlank() }?.let { return it }
        val tok = accessToken ?: return null
        return jwtPayload(tok)?.optString("sub")?.takeIf { it.isNotBlank() }
    }

    /** The signed-in account's email (JWT `email` claim). */
    fun currentEmail(): String? {
        val tok = accessToken ?: return null
        return jwtPayload(tok)?.optString("email")?.takeIf { it.isNotBlank() }
    }

    /** Sign in with email + password → access/refresh session. Throws ApiException on failure. */
    fun signIn(email: String, password: String): AuthResult {
        val body = JSONObject().put("email", email).put("password", password).toString()
        val headers = mapOf("Content-Type" to "application/json", "apikey" to Config.SUPABASE_ANON_KEY)
        val r = request("POST", Config.SUPABASE_URL + "/auth/v1/token?grant_type=password", headers, body)
        if (r.status !in 200..299) throw parseAuthError(r.status, r.text)
        val res = parseTokenResponse(r.text)
        // The server's email wins, and the typed email fills in only when the response has none.
        val final = res.copy(email = res.email.ifBlank { email })
        applySession(final, persist = true)
        return final
    }

    /** Request an email OTP for an existing account (create_user = false). */
    fun requestOtp(email: String) {
        val body = JSONObject().put("email", email).put("create_user", false).toString()
        val headers = mapOf("Content-Type" to "application/json", "apikey" to Config.SUPABASE_ANON_KEY)
        val r = request("POST", Config.SUPABASE_URL + "/auth/v1/otp", headers, body)
        if (r.status !in 200..299) throw parseAuthError(r.status, r.text)
    }

    /** Verify the email OTP → access/refresh session. */
    fun verifyOtp(email: String, code: String): AuthResult {
        val body = JSONObject().put("type", "email").put("email", email).put("token", code).toString()
        val headers = mapOf("Content-Type" to "application/json", "apikey" to Config.SUPABASE_ANON_KEY)
        val r = request("POST", Config.SUPABASE_URL + "/auth/v1/verify", headers, body)
        if (r.status !in 200..299) throw parseAuthError(r.status, r.text)
        val res = parseTokenResponse(r.text)
        val final = res.copy(email = res.email.ifBlank { email })
        applySession(final, persist = true)
        return final
    }

    private fun doRefresh(refreshTokenValue: String): AuthResult {
        val body = JSONObject().put("refresh_token", refreshTokenValue).toString()
        val headers = mapOf("Content-Type" to "application/json", "apikey" to Config.SUPABASE_ANON_KEY)
        val r = request("POST", Config.SUPABASE_URL + "/auth/v1/token?grant_type=refresh_token", headers, body)
        if (r.status !in 200..299) throw parseAuthError(r.status, r.text)
        return parseTokenResponse(r.text)
    }

    // ---------- Live session ----------

    data class LiveSession(
        val sessionId: String,
        val state: String,                 // ARMED | CHECKIN_GRACE | ACTIVE_SESSION
        val checkinDeadlineIso: String?,
        val triggeredAtIso: String?,
    )

    /** Newest in-progress session of the user, or null. */
    fun fetchLiveSession(): LiveSession? {
        val url = Config.SUPABASE_URL +
            "/rest/v1/guardian_sessions" +
            "?select=id,state,checkin_deadline,triggered_at" +
            "&state=in.(ARMED,CHECKIN_GRACE,ACTIVE_SESSION)" +
            "&order=created_at.desc&limit=1"
        val r = authedRequest("GET", url, accept = "application/json")
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        /**
         * An unparseable 2xx body reads as no rows, so this returns null.
         */
        val arr = try { JSONArray(r.text) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        return LiveSession(
            o.getString("id"),
            o.optString("state"),
            if (o.isNull("checkin_deadline")) null else o.optString("checkin_deadline").takeIf { it.isNotBlank() },
            if (o.isNull("triggered_at")) null else o.optString("triggered_at").takeIf { it.isNotBlank() },
        )
    }

    /** Whether the user's PINs are set. Errors and non-2xx responses read as set. */
    fun hasPinsSet(): Boolean {
        val url = Config.SUPABASE_URL + "/rest/v1/users?select=pin_updated_at&limit=1"
        return try {
            val r = authedRequest("GET", url, accept = "application/json")
            // Non-2xx and every exception read as set, so a failure never reports the PINs as
            // unset.
            if (r.status !in 200..299) return true
            val arr = JSONArray(r.text)
            // Unset only when no row comes back or the row has pin_updated_at null.
            !(arr.length() == 0 || arr.getJSONObject(0).isNull("pin_updated_at"))
        } catch (_: Exception) {
            true
        }
    }

    // ---------- Sessions-gate ----------

    /**
     * Reads the user's `my_provisioning` row: `coverage_state`, `days_until_end`, `grace_ends_at`
     * and `has_step_up_password`. If the server rejects the request with 400 (column not present),
     * it retries without `has_step_up_password`, which then reads as unknown (null).
     * Returns null when no row or no coverage state comes back.
     */
    fun fetchProvisioning(): Provisioning? {
        val base = Config.SUPABASE_URL + "/rest/v1/my_provisioning?select="
        var r = authedRequest("GET", base + "$PROVISIONING_COLUMNS,has_step_up_password&limit=1", accept = "application/json")
        // Any 400 triggers the narrower retry, not only a missing column. A 400 from the retry is
        // then thrown below.
        if (r.status == 400) {   // column not present on this server — retry without it
            r = authedRequest("GET", base + "$PROVISIONING_COLUMNS&limit=1", accept = "application/json")
        }
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val arr = try { JSONArray(r.text) } catch (_: Exception) { JSONArray() }
        if (arr.length() == 0) return null
        val o = arr.getJSONObject(0)
        // A row without coverage_state returns null, the same as no row.
        val coverageState = strOrNull(o, "coverage_state") ?: return null
        return Provisioning(
            coverageState,
            if (o.isNull("days_until_end")) null else o.optInt("days_until_end"),
            strOrNull(o, "grace_ends_at"),
            // Absent or null → unknown, not false.
            if (o.has("has_step_up_password") && !o.isNull("has_step_up_password")) o.optBoolean("has_step_up_password") else null,
        )
    }

    /** POST /functions/v1/sessions-gate {pin}. Throws ApiException on a non-2xx response. */
    fun sessionsGate(pin: String) {
        val body = JSONObject().put("pin", pin).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/sessions-gate", withClientTs = true, body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- Session history ----------

    data class SessionRow(
        val sessionId: String,
        val state: String,
        val triggerType: String,
        val armedAtIso: String?,
        val endedAtIso: String?,
        val endReason: String?,
        val checkinDeadlineIso: String?,
        val triggeredAtIso: String?,
        val createdAtIso: String?,
    )

    /** Own guardian_sessions, newest first (up to 20). */
    fun fetchMySessions(): List<SessionRow> {
        val url = Config.SUPABASE_URL +
            "/rest/v1/guardian_sessions" +
            "?select=id,state,trigger_type,armed_at,ended_at,end_reason,checkin_deadline,triggered_at,created_at" +
            "&order=created_at.desc&limit=20"
        val r = authedRequest("GET", url, accept = "application/json")
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val arr = try { JSONArray(r.text) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            SessionRow(
                o.getString("id"),
                o.optString("state"),
                o.optString("trigger_type"),
                strOrNull(o, "armed_at"),
                strOrNull(o, "ended_at"),
                strOrNull(o, "end_reason"),
                strOrNull(o, "checkin_deadline"),
                strOrNull(o, "triggered_at"),
                strOrNull(o, "created_at"),
            )
        }
    }

    private fun strOrNull(o: JSONObject, key: String): String? =
        if (o.isNull(key)) null else o.optString(key).takeIf { it.isNotBlank() }

    // ---------- Close-session ----------

    /** POST /functions/v1/close-session {all_clear:true,pin} + Idempotency-Key. Throws ApiException on a non-2xx response. */
    fun allClear(pin: String, idempotencyKey: String) {
        val body = JSONObject().put("all_clear", true).put("pin", pin).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/close-session", idempotencyKey, withClientTs = true, body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- Angels ----------

    data class AngelRow(
        val id: String,
        val displayName: String,
        val status: String,
    )

    /** Own Angels, oldest first. */
    fun fetchAngels(): List<AngelRow> {
        val url = Config.SUPABASE_URL + "/rest/v1/angels?select=id,display_name,status&order=created_at.asc"
        val r = authedRequest("GET", url, accept = "application/json")
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        return parseAngelRows(r.text)
    }

    /** Own Angels with status `confirmed`. */
    fun fetchConfirmedAngels(): List<AngelRow> = fetchAngels().filter { it.status == "confirmed" }

    private fun parseAngelRows(text: String): List<AngelRow> {
        val arr = try { JSONArray(text) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            AngelRow(o.getString("id"), o.optString("display_name"), o.optString("status"))
        }
    }

    /** Create an Angel row for the current user and return its id. */
    fun createAngel(displayName: String): String {
        val uid = currentUserId() ?: throw ApiException("unauthenticated", str(R.string.err_api_signed_out, "Signed out."), 401)
        val body = JSONObject().put("user_id", uid).put("display_name", displayName).toString()
        val url = Config.SUPABASE_URL + "/rest/v1/angels?select=id,display_name,status"
        val r = authedRequest("POST", url, body = body, accept = "application/json", prefer = "return=representation")
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        // Prefer return=representation makes the insert echo the row. An empty echo throws instead
        // of returning a blank id.
        return parseAngelRows(r.text).firstOrNull()?.id
            ?: throw ApiException("internal", str(R.string.err_api_angel_readback, "Couldn't read the new Angel back."), r.status)
    }

    /** Invite an Angel; returns the consent_url. */
    fun inviteAngel(angelId: String): String {
        val requestedAngelId = requireAngelId(angelId)
        val body = JSONObject().put("angel_id", requestedAngelId).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/angel-invite", withClientTs = true, body = body)
        // Only 201 counts as success here. Any other status, including another 2xx, goes through
        // parseError.
        if (r.status != 201) throw parseError(r.status, r.text)
        val url = try { JSONObject(r.text).optString("consent_url") } catch (_: Exception) { "" }
        return url.ifBlank {
            throw ApiException("internal", str(R.string.err_api_invite_missing, "The invite link didn't come back. Try again."), r.status)
        }
    }

    /** Revoke an Angel via the revoke_angel rpc; true when the rpc answers `true`. */
    fun revokeAngel(angelId: String): Boolean {
        val requestedAngelId = requireAngelId(angelId)
        val body = JSONObject().put("p_angel_id", requestedAngelId).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/revoke_angel", body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        // Anything but a literal true body, such as false or null, returns false.
        return r.text.trim().equals("true", ignoreCase = true)
    }

    private fun requireAngelId(id: String): String =
        if (GuardianLogic.isUuid(id)) {
            id
        } else {
            throw ApiException("invalid_request", str(R.string.err_api_angel_stale, "That Angel is no longer valid. Refresh and try again."), 400)
        }

    // ---------- Arm ----------

    data class ArmAngel(val angelId: String, val displayName: String, val shareUrl: String, val notifiable: Boolean, val tokenId: String)
    data class ArmResult(
        val sessionId: String,
        val armedAt: String,
        val checkinDeadline: String?,
        val angels: List<ArmAngel>,
        val checkinCronOk: Boolean,
        val purgeOk: Boolean,
    )

    /** POST /functions/v1/arm with an Idempotency-Key; expects 201. */
    fun arm(idempotencyKey: String, checkinDeadlineIso: String?): ArmResult {
        val body = JSONObject().apply {
            // With no deadline, JSON null is sent rather than omitting the key.
            put("checkin_deadline", checkinDeadlineIso ?: JSONObject.NULL)
            put("discreet_mode", false)
            put("angel_ids", JSONObject.NULL)
        }.toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/arm", idempotencyKey, withClientTs = true, body = body)
        /**
         * Only 201 is success, and a 200 is passed to parseError.
         */
        if (r.status != 201) throw parseError(r.status, r.text)
        val o = JSONObject(r.text)
        val angels = mutableListOf<ArmAngel>()
        val arr = o.optJSONArray("angels") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            angels.add(
                ArmAngel(
                    a.optString("angel_id"), a.optString("display_name"), a.optString("share_url"),
                    a.optBoolean("notifiable", false), a.optString("token_id"))
            )
        }
        val sh = o.optJSONObject("system_health")
        return ArmResult(
            sessionId = o.getString("session_id"),
            armedAt = o.optString("armed_at"),
            checkinDeadline = if (o.isNull("checkin_deadline")) null else o.optString("checkin_deadline").takeIf { it.isNotBlank() },
            angels = angels,
            checkinCronOk = sh?.optBoolean("checkin_cron_ok", true) ?: true,
            purgeOk = sh?.optBoolean("purge_ok", true) ?: true,
        )
    }

    // ---------- Session mutations (rpcs) ----------

    /** checkin_extend: move the check-in deadline; returns the new deadline. Blocking. */
    fun checkinExtend(sessionId: String, checkinDeadlineIso: String): String? {
        val body = JSONObject()
            .put("p_session_id", sessionId)
            .put("p_checkin_deadline", checkinDeadlineIso)
            .toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/checkin_extend", withClientTs = true, body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val o = try { JSONObject(r.text) } catch (_: Exception) { JSONObject() }
        return if (o.isNull("checkin_deadline")) null else o.optString("checkin_deadline").takeIf { it.isNotBlank() }
    }

    /** checkin_grace_enter: best effort, errors are ignored. Blocking. */
    fun checkinGraceEnter(sessionId: String) {
        val body = JSONObject().put("p_session_id", sessionId).toString()
        // Exceptions are swallowed and the response status is not checked.
        try { authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/checkin_grace_enter", body = body) } catch (_: Exception) {}
    }

    /** disarm_session: server-side stop, optionally with a PIN. Blocking. */
    fun disarmSession(sessionId: String, idempotencyKey: String, pin: String? = null) {
        val b = JSONObject().put("p_session_id", sessionId)
        if (pin != null) b.put("p_pin", pin)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/disarm_session", idempotencyKey, withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- Settings mutations ----------

    /** set_call_number: backup call-to number (null/blank clears). */
    fun setCallNumber(number: String?) {
        val b = JSONObject()
        // Blank and null both send JSON null, which clears the number.
        if (number == null || number.isBlank()) b.put("p_number", JSONObject.NULL) else b.put("p_number", number)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/set_call_number", withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    /** Trigger the user's own session server-side; returns how many Angels were alerted. */
    fun triggerSession(sessionId: String, triggerType: String, idempotencyKey: String): TriggerResult {
        val b = JSONObject()
            .put("p_session_id", sessionId)
            .put("p_trigger_type", triggerType)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/trigger_session", idempotencyKey, withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val o = try { JSONObject(r.text) } catch (_: Exception) { JSONObject() }
        // A missing or unparseable body reports 0 Angels alerted.
        return TriggerResult(o.optInt("angels_alerted", 0))
    }

    // ---------- Location ----------

    /**
     * ingest_point(p_session_id, p_seq, p_iv, p_ciphertext, p_recorded_at, p_mock_location).
     * Success is HTTP 204 (any 2xx is accepted). Transport failures throw OFFLINE_CODE.
     */
    fun ingestPoint(sessionId: String, seq: Int, iv: String, ciphertext: String, recordedAt: String, mockLocation: Boolean) {
        val body = JSONObject().apply {
            put("p_session_id", sessionId)
            put("p_seq", seq)
            put("p_iv", iv)
            put("p_ciphertext", ciphertext)
            put("p_recorded_at", recordedAt)
            put("p_mock_location", mockLocation)
        }.toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/ingest_point", body = body)
        if (r.status != 204 && r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- PIN routes ----------

    data class PinResult(val state: String, val endedAt: String)

    /** POST /functions/v1/<route> {session_id,pin}. Throws ApiException on a non-2xx response. */
    fun pinRoute(route: String, sessionId: String, pin: String, idempotencyKey: String): PinResult {
        val body = JSONObject().put("session_id", sessionId).put("pin", pin).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/" + route, idempotencyKey, withClientTs = true, body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val o = JSONObject(r.text)
        return PinResult(o.optString("state"), o.optString("ended_at"))
    }

    // ---------- pins / delete-account ----------

    /** PUT /functions/v1/pins {password?,otp_code?,new_password?,safe_pin,duress_pin}. Throws ApiException on a non-2xx response. */
    fun setPins(password: String?, safePin: String, duressPin: String, otpCode: String? = null, newPassword: String? = null) {
        val b = JSONObject()
        // Blank optional credentials are omitted rather than sent empty.
        if (!password.isNullOrBlank()) b.put("password", password)
        if (!otpCode.isNullOrBlank()) b.put("otp_code", otpCode)
        if (!newPassword.isNullOrBlank()) b.put("new_password", newPassword)
        b.put("safe_pin", safePin).put("duress_pin", duressPin)
        val r = authedRequest("PUT", Config.SUPABASE_URL + "/functions/v1/pins", withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    /** POST /functions/v1/delete-account {password?, otp_code?}. Throws ApiException on a non-2xx response. */
    fun deleteAccount(password: String?, otpCode: String?) {
        val b = JSONObject()
        if (!password.isNullOrBlank()) b.put("password", password)
        if (!otpCode.isNullOrBlank()) b.put("otp_code", otpCode)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/delete-account", withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- Guardianship ----------

    /** A guardianship where the caller is the protected user. */
    data class GuardianshipRow(
        val guardianshipId: String,
        val angelId: String,
        val angelDisplayName: String,
        val status: String,
        val inviteEmail: String?,
        val invitedAtIso: String?,
        val expiresAtIso: String?,
        val acceptedAtIso: String?,
    )

    /** A pending guardian invite addressed to the caller. */
    data class GuardianInviteRow(
        val guardianshipId: String,
        val protectedDisplayName: String,
        val invitedAtIso: String?,
        val expiresAtIso: String?,
    )

    /** A guardianship where the caller is the guardian. */
    data class GuardedRow(
        val guardianshipId: String,
        val protectedDisplayName: String,
        val acceptedAtIso: String?,
    )

    data class ProposeResult(val proposalId: String, val expiresAtIso: String?, val delivery: String)

    /** A proposal row from my_sent_proposals. */
    data class SentProposalRow(
        val proposalId: String,
        val guardianshipId: String,
        val protectedDisplayName: String,
        val label: String?,
        val proposedStartIso: String?,
        val proposedCheckinDeadlineIso: String?,
        val createdAtIso: String?,
        val status: String,
        val armedUntilIso: String?,
    )

    /** A proposal row from my_proposals. */
    data class ProposalRow(
        val proposalId: String,
        val guardianDisplayName: String,
        val label: String?,
        val proposedStartIso: String?,
        val proposedCheckinDeadlineIso: String?,
        val expiresAtIso: String?,
        val createdAtIso: String?,
    )

    /** Caller's guardianships as protected user (my_guardianships rpc). Throws ApiException. */
    fun fetchMyGuardianships(): List<GuardianshipRow> =
        rpcList("my_guardianships") { o ->
            GuardianshipRow(
                o.optString("guardianship_id"),
                o.optString("angel_id"),
                o.optString("angel_display_name"),
                o.optString("status"),
                strOrNull(o, "invite_email"),
                strOrNull(o, "invited_at"),
                strOrNull(o, "expires_at"),
                strOrNull(o, "accepted_at"),
            )
        }

    /** Caller's pending guardian invites (my_guardian_invites rpc). */
    fun fetchMyGuardianInvites(): List<GuardianInviteRow> {
        val arr = rpcList("my_guardian_invites") { o ->
            GuardianInviteRow(
                o.optString("guardianship_id"),
                o.optString("protected_display_name"),
                strOrNull(o, "invited_at"),
                strOrNull(o, "expires_at"),
            )
        }
        return arr
    }

    /** guardian_accept(p_guardianship_id). Throws ApiException on a non-2xx response. Blocking. */
    fun acceptGuardianInvite(guardianshipId: String) {
        val requestedGuardianshipId = requireUuid(guardianshipId)
        val body = JSONObject().put("p_guardianship_id", requestedGuardianshipId).toString()
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/guardian_accept", body = body)
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    /** Caller's guardianships where they are the guardian (my_guarded rpc). */
    fun fetchMyGuarded(): List<GuardedRow> =
        rpcList("my_guarded") { o ->
            GuardedRow(o.optString("guardianship_id"), o.optString("protected_display_name"), strOrNull(o, "accepted_at"))
        }

    /** POST /functions/v1/guardian-propose; expects 201. Throws ApiException otherwise. Blocking. */
    fun guardianPropose(guardianshipId: String, label: String?, proposedStartIso: String, proposedCheckinDeadlineIso: String): ProposeResult {
        val requestedGuardianshipId = requireUuid(guardianshipId)
        val b = JSONObject().put("guardianship_id", requestedGuardianshipId)
        // The label is trimmed and left out when blank.
        if (!label.isNullOrBlank()) b.put("label", label.trim())
        b.put("proposed_start", proposedStartIso).put("proposed_checkin_deadline", proposedCheckinDeadlineIso)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/guardian-propose", withClientTs = true, body = b.toString())
        if (r.status != 201) throw parseError(r.status, r.text)
        val o = try { JSONObject(r.text) } catch (_: Exception) { JSONObject() }
        return ProposeResult(
            o.optString("proposal_id"),
            strOrNull(o, "expires_at"),
            o.optString("delivery").ifBlank { "on_open" },
        )
    }

    /** Proposals the caller sent (my_sent_proposals rpc). Throws ApiException. Blocking. */
    fun fetchMySentProposals(): List<SentProposalRow> =
        rpcList("my_sent_proposals") { o ->
            SentProposalRow(
                o.optString("proposal_id"),
                o.optString("guardianship_id"),
                o.optString("protected_display_name"),
                strOrNull(o, "label"),
                strOrNull(o, "proposed_start"),
                strOrNull(o, "proposed_checkin_deadline"),
                strOrNull(o, "created_at"),
                o.optString("status"),
                strOrNull(o, "armed_until"),
            )
        }

    /** Proposals for the caller (my_proposals rpc). Throws ApiException. Blocking. */
    fun fetchMyProposals(): List<ProposalRow> =
        rpcList("my_proposals") { o ->
            ProposalRow(
                o.optString("proposal_id"),
                o.optString("guardian_display_name"),
                strOrNull(o, "label"),
                strOrNull(o, "proposed_start"),
                strOrNull(o, "proposed_checkin_deadline"),
                strOrNull(o, "expires_at"),
                strOrNull(o, "created_at"),
            )
        }

    /** POST /functions/v1/proposal-armed {proposal_id,tell_guardian,armed_until?}. Throws ApiException. Blocking. */
    fun proposalArmed(proposalId: String, tell: Boolean, armedUntilIso: String?) {
        val requestedProposalId = requireUuid(proposalId)
        val b = JSONObject().put("proposal_id", requestedProposalId).put("tell_guardian", tell)
        // armed_until is sent only when tell is true and a value is given.
        if (tell && !armedUntilIso.isNullOrBlank()) b.put("armed_until", armedUntilIso)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/proposal-armed", withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    // ---------- Guardian invites ----------

    /** guardian-invite {angel_id,email,password?,otp_code?}; returns the guardianship id. Expects 201. Blocking. */
    fun guardianInvite(angelId: String, email: String, password: String?, otpCode: String? = null): String {
        val requestedAngelId = requireAngelId(angelId)
        val b = JSONObject().put("angel_id", requestedAngelId).put("email", email.trim())
        if (!password.isNullOrBlank()) b.put("password", password)
        if (!otpCode.isNullOrBlank()) b.put("otp_code", otpCode)
        // Not retried after an auth failure, so one call sends at most one invite.
        val r = authedRequest(
            "POST",
            Config.SUPABASE_URL + "/functions/v1/guardian-invite",
            withClientTs = true,
            body = b.toString(),
            retryOnAuthFailure = false,
        )
        if (r.status != 201) throw parseError(r.status, r.text)
        // A 201 with an unparseable body returns "" rather than throwing.
        return try { JSONObject(r.text).optString("guardianship_id") } catch (_: Exception) { "" }
    }

    /** guardian-revoke {guardianship_id}. Throws ApiException on a non-2xx response. Blocking. */
    fun guardianRevoke(guardianshipId: String) {
        val requestedGuardianshipId = requireUuid(guardianshipId)
        val b = JSONObject().put("guardianship_id", requestedGuardianshipId)
        val r = authedRequest("POST", Config.SUPABASE_URL + "/functions/v1/guardian-revoke", withClientTs = true, body = b.toString())
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    private fun requireUuid(id: String): String =
        if (GuardianLogic.isUuid(id)) {
            id
        } else {
            throw ApiException("invalid_request", str(R.string.err_api_stale_ref, "That item is no longer valid. Refresh and try again."), 400)
        }

    /** Run a zero-arg rpc and map each object row. Blocking. */
    private fun <T> rpcList(name: String, row: (JSONObject) -> T): List<T> {
        // The rpc is called by POST with an empty JSON object as its arguments, and an unparseable
        // body reads as no rows.
        val r = authedRequest("POST", Config.SUPABASE_URL + "/rest/v1/rpc/$name", body = "{}", accept = "application/json")
        if (r.status !in 200..299) throw parseError(r.status, r.text)
        val arr = try { JSONArray(r.text) } catch (_: Exception) { JSONArray() }
        return (0 until arr.length()).map { row(arr.getJSONObject(it)) }
    }

    /** Register this device's push token for the current user, ignoring duplicates.
     *  HTTP 409 is treated as already registered. */
    fun registerPushToken(token: String) {
        val uid = currentUserId() ?: throw ApiException("unauthenticated", str(R.string.err_api_signed_out, "Signed out."), 401)
        val body = JSONObject()
            .put("user_id", uid)
            .put("platform", "android")
            .put("token", token)
            .toString()
        // `on_conflict` names the unique columns the ignore-duplicates resolution applies to.
        val r = authedRequest(
            "POST",
            Config.SUPABASE_URL + "/rest/v1/push_tokens?on_conflict=user_id,platform,token",
            body = body,
            prefer = "resolution=ignore-duplicates,return=minimal",
        )
        // 409 is treated as already registered, the same as a duplicate ignored through the Prefer
        // header.
        if (r.status == 409) return
        if (r.status !in 200..299) throw parseError(r.status, r.text)
    }

    /** Remove this device's push token for [userId] using the given [jwt] directly: a single
     *  raw request with no refresh or retry, and the response is not checked. Blocking. */
    fun unregisterPushToken(jwt: String, userId: String, token: String) {
        // The token is URL-encoded because it goes into the query string.
        val tokenEnc = URLEncoder.encode(token, "UTF-8")
        val url = Config.SUPABASE_URL +
            "/rest/v1/push_tokens?user_id=eq.$userId&platform=eq.android&token=eq.$tokenEnc"
        // This is a raw request with no ensureFresh, no refresh and no status check. A transport
        // failure still throws OFFLINE_CODE.
        request("DELETE", url, authedHeaders(jwt, idempotencyKey = null, withClientTs = false).apply { put("Prefer", "return=minimal") }, null)
    }

    data class Provisioning(
        val coverageState: String,
        val daysUntilEnd: Int?,
        val graceEndsAtIso: String?,
        // null = unknown (the server did not report it).
        val hasStepUpPassword: Boolean? = null,
    )
    data class TriggerResult(val angelsAlerted: Int)
}
