/*
 * Stand-in for the app's own backend (Supabase auth, REST tables, rpc functions and edge
 * functions), which cannot be had here. A small working replacement on this machine, written from
 * what Api.kt sends: the endpoints it calls, on in-memory data, with the rules the app relies on
 * (session states, PIN checks with the duress PIN ending a session only in appearance,
 * idempotency keys, Angel consent, guardianships, proposals, re-auth). Accounts are given to it;
 * it never creates one. E-mail cannot be had, so the codes it would mail go to [outbox] (and the
 * console). The licence source (my_provisioning) always answers that coverage is not active.
 *
 * Start it alone: mvn -q exec:java -Dexec.mainClass=com.selvinex.stubs.BackendStubKt
 *   -Dexec.args="--accounts stubs/backend/accounts.json [--port 54321] [--token-ttl 3600]"
 */
package com.selvinex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(accounts: List<Account>, port: Int = 54321, var tokenTtlSec: Long = 3600) {

    data class Account(val email: String, val password: String, val displayName: String, val safePin: String? = null, val duressPin: String? = null)
    data class Mail(val to: String, val code: String)

    class User(val id: String, var email: String, var password: String, val displayName: String,
               var safePin: String?, var duressPin: String?) {
        var pinUpdatedAt: String? = if (safePin != null) now() else null
        var callNumber: String? = null
        var code: String? = null
        var codeAtMs = 0L
    }
    class Session(val id: String, val userId: String, var state: String, var checkinDeadline: String?, val angels: List<String>) {
        val createdAt = now(); val armedAt = createdAt
        var triggeredAt: String? = null; var triggerType = "manual"
        var endedAt: String? = null; var endReason: String? = null; var duress = false
    }
    class Point(val seq: Int, val iv: String, val ciphertext: String, val recordedAt: String, val mock: Boolean)
    class Angel(val id: String, val userId: String, val displayName: String, var status: String = "pending") {
        var consentToken: String? = null; var linkedUserId: String? = null
    }
    class Guardianship(val id: String, val protectedUserId: String, val angelId: String, val inviteEmail: String) {
        var status = "invited"; val invitedAt = now(); val expiresAtMs = System.currentTimeMillis() + 7 * 86_400_000L
        var acceptedAt: String? = null; var guardianUserId: String? = null
    }
    class Proposal(val id: String, val guardianship: Guardianship, val label: String?, val start: String, val deadline: String) {
        val createdAt = now(); var status = "sent"; var armedUntil: String? = null; var consumed = false
    }
    private class Reply(val status: Int, val body: String)
    private class Fail(val status: Int, val code: String, message: String) : Exception(message)

    val anonKey: String = System.getProperty("selvinex.supabase.anonKey") ?: "local-anon-key"
    val users = accounts.map { User(UUID.randomUUID().toString(), it.email, it.password, it.displayName, it.safePin, it.duressPin) }.toMutableList()
    val sessions = mutableListOf<Session>()
    val points = mutableMapOf<String, MutableList<Point>>()
    val angels = mutableListOf<Angel>()
    val pushTokens = mutableListOf<Triple<String, String, String>>()
    val guardianships = mutableListOf<Guardianship>()
    val proposals = mutableListOf<Proposal>()
    val outbox = mutableListOf<Mail>()
    private val refreshTokens = mutableMapOf<String, String>()
    private val idempotent = mutableMapOf<String, Reply>()
    private val secret = ByteArray(32).also { rng.nextBytes(it) }
    private var server = listen(port)
    private val boundPort = server.address.port
    val url = "http://127.0.0.1:$boundPort"

    private fun listen(port: Int) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply { createContext("/") { ex -> handle(ex) } }

    fun start(): BackendStub = apply { server.start() }
    fun stop() = server.stop(0)

    /** Answers again after [stop], on the same address and with the same data. */
    fun resume() { server = listen(boundPort).apply { start() } }
    /** When set, every auth endpoint answers with this status, as an overloaded server does. */
    var authBusyStatus: Int? = null
    fun user(email: String): User? = synchronized(this) { users.find { it.email.equals(email, true) } }

    // ---------- dispatch ----------

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val path = ex.requestURI.path
            val q = query(ex.requestURI.rawQuery)
            synchronized(this) {
                when {
                    // Auth routes are answered here without checking the apikey header, whereas
                    // Supabase's gateway asks for the apikey on auth routes as well.
                    path.startsWith("/auth/v1/") -> auth(path.removePrefix("/auth/v1/"), q, json(body))
                    path.startsWith("/consent/") -> consent(ex.requestMethod, path.removePrefix("/consent/"))
                    else -> {
                        if (ex.requestHeaders.getFirst("apikey") != anonKey) throw Fail(401, "invalid_apikey", "Invalid API key")
                        val u = caller(ex.requestHeaders.getFirst("Authorization"))
                        val key = ex.requestHeaders.getFirst("Idempotency-Key")?.let { "${u.id}|$path|$it" }
                        key?.let { idempotent[it] } ?: data(ex.requestMethod, path, q, body, u).also { r -> key?.let { idempotent[it] = r } }
                    }
                }
            }
        } catch (f: Fail) {
            Reply(f.status, JSONObject().put("code", f.code).put("message", f.message).toString())
        } catch (e: Exception) {
            Reply(400, JSONObject().put("code", "invalid_request").put("message", e.message ?: "Bad request").toString())
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", if (reply.body.startsWith("<")) "text/html" else "application/json")
        // One exchange per connection: no idle connection for a client to reuse as it closes.
        ex.responseHeaders.add("Connection", "close")
        if (reply.status == 204) ex.sendResponseHeaders(204, -1) else ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        if (reply.status != 204) ex.responseBody.use { it.write(bytes) } else ex.close()
    }

    private fun data(method: String, path: String, q: Map<String, String>, body: String, u: User): Reply = when {
        path.startsWith("/rest/v1/rpc/") -> rpc(path.removePrefix("/rest/v1/rpc/"), json(body), u)
        path.startsWith("/functions/v1/") -> try {
            function(path.removePrefix("/functions/v1/"), json(body), u)
        } catch (f: Fail) {
            Reply(f.status, JSONObject().put("error", JSONObject().put("code", f.code).put("message", f.message)).toString())
        }
        else -> table(method, path.removePrefix("/rest/v1/"), q, body, u)
    }

    // ---------- auth ----------

    private fun auth(path: String, q: Map<String, String>, b: JSONObject): Reply {
        fun authFail(status: Int, code: String, msg: String) =
            Reply(status, JSONObject().put("error", code).put("error_code", code).put("error_description", msg).toString())
        return when {
            authBusyStatus != null -> authFail(authBusyStatus!!, "service_unavailable", "Try again later")
            path == "token" && q["grant_type"] == "password" -> {
                val u = user(b.optString("email"))
                if (u == null || u.password != b.optString("password")) authFail(400, "invalid_grant", "Invalid login credentials")
                else Reply(200, tokens(u))
            }
            path == "token" && q["grant_type"] == "refresh_token" -> {
                val uid = refreshTokens.remove(b.optString("refresh_token"))
                val u = users.find { it.id == uid }
                if (u == null) authFail(400, "invalid_grant", "Invalid Refresh Token: Already Used or Not Found")
                else Reply(200, tokens(u))
            }
            path == "otp" -> {
                val u = user(b.optString("email")) ?: return authFail(422, "otp_disabled", "Signups not allowed for otp")
                mailCode(u)
                Reply(200, "{}")
            }
            path == "verify" -> {
                val u = user(b.optString("email"))
                if (u == null || !takeCode(u, b.optString("token"))) authFail(403, "otp_expired", "Token has expired or is invalid")
                else Reply(200, tokens(u))
            }
            else -> authFail(404, "not_found", "Unknown auth route")
        }
    }

    private fun mailCode(u: User) {
        u.code = (100000 + rng.nextInt(900000)).toString()
        u.codeAtMs = System.currentTimeMillis()
        outbox.add(Mail(u.email, u.code!!))
        println("[backend-stub] mail to ${u.email}: your code is ${u.code}")
    }

    /** A code is good once, for ten minutes. */
    private fun takeCode(u: User, code: String): Boolean {
        val ok = code.isNotBlank() && code == u.code && System.currentTimeMillis() - u.codeAtMs < 600_000L
        if (ok) u.code = null
        return ok
    }

    private fun tokens(u: User): String {
        val nowS = System.currentTimeMillis() / 1000
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = u.id
        return JSONObject()
            .put("access_token", jwt(JSONObject().put("sub", u.id).put("email", u.email).put("session_id", refresh).put("role", "authenticated").put("iat", nowS).put("exp", nowS + tokenTtlSec)))
            .put("token_type", "bearer").put("expires_in", tokenTtlSec).put("expires_at", nowS + tokenTtlSec)
            .put("refresh_token", refresh)
            .put("user", JSONObject().put("id", u.id).put("email", u.email).put("user_metadata", JSONObject().put("display_name", u.displayName)))
            .toString()
    }

    private fun jwt(payload: JSONObject): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + enc.encodeToString(payload.toString().toByteArray())
        return head + "." + enc.encodeToString(sign(head))
    }

    private fun sign(s: String): ByteArray = Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(secret, "HmacSHA256")); doFinal(s.toByteArray()) }

    /** The user a bearer token names, when its signature holds and it has not expired. */
    private fun caller(authorization: String?): User {
        val parts = authorization?.removePrefix("Bearer ")?.split(".")
        if (parts == null || parts.size != 3 || !sign(parts[0] + "." + parts[1]).contentEquals(Base64.getUrlDecoder().decode(parts[2])))
            throw Fail(401, "PGRST301", "JWT invalid")
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
        if (claims.optLong("exp") * 1000 <= System.currentTimeMillis()) throw Fail(401, "PGRST301", "JWT expired")
        return users.find { it.id == claims.optString("sub") } ?: throw Fail(401, "PGRST301", "JWT invalid")
    }

    /** Password or mailed code, where a call must prove it is the account holder. */
    private fun reauth(u: User, b: JSONObject) {
        val password = b.optString("password"); val code = b.optString("otp_code")
        when {
            password.isNotBlank() -> if (password != u.password) throw Fail(401, "invalid_password", "Wrong password")
            code.isNotBlank() -> if (!takeCode(u, code)) throw Fail(401, "invalid_code", "Wrong or expired code")
            else -> throw Fail(401, "reauth_required", "Password or code required")
        }
    }

    // ---------- tables ----------

    private fun table(method: String, name: String, q: Map<String, String>, body: String, u: User): Reply = when ("$method $name") {
        "GET guardian_sessions" -> {
            // Of PostgREST's query parameters, only state=in.(…), limit and select are read here.
            // Any other filter or an order parameter is ignored, and rows always come newest
            // first, whereas PostgREST applies each filter and sorts as asked.
            val states = q["state"]?.removePrefix("in.(")?.removeSuffix(")")?.split(",")
            // Newest first: the list is in creation order.
            val rows = sessions.asReversed().filter { it.userId == u.id && (states == null || it.state in states) }
                .take(q["limit"]?.toInt() ?: Int.MAX_VALUE)
                .map { s -> JSONObject().put("id", s.id).put("state", s.state).put("trigger_type", s.triggerType).put("armed_at", s.armedAt)
                    .put("ended_at", s.endedAt ?: JSONObject.NULL).put("end_reason", s.endReason ?: JSONObject.NULL)
                    .put("checkin_deadline", s.checkinDeadline ?: JSONObject.NULL).put("triggered_at", s.triggeredAt ?: JSONObject.NULL)
                    .put("created_at", s.createdAt) }
            Reply(200, select(rows, q["select"]))
        }
        "GET users" -> Reply(200, JSONArray().put(JSONObject().put("pin_updated_at", u.pinUpdatedAt ?: JSONObject.NULL)).toString())
        "GET my_provisioning" -> Reply(200, select(listOf(JSONObject().put("coverage_state", "inactive").put("days_until_end", JSONObject.NULL)
            .put("grace_ends_at", JSONObject.NULL).put("has_step_up_password", true)), q["select"]))
        "GET angels" -> Reply(200, select(angels.filter { it.userId == u.id }.map(::angelRow), q["select"]))
        "POST angels" -> {
            val b = JSONObject(body)
            if (b.optString("user_id") != u.id) throw Fail(403, "42501", "new row violates row-level security policy")
            val a = Angel(UUID.randomUUID().toString(), u.id, b.getString("display_name")).also { angels.add(it) }
            Reply(201, select(listOf(angelRow(a)), q["select"]))
        }
        "POST push_tokens" -> {
            val b = JSONObject(body)
            if (b.optString("user_id") != u.id) throw Fail(403, "42501", "new row violates row-level security policy")
            val row = Triple(u.id, b.getString("platform"), b.getString("token"))
            if (row !in pushTokens) pushTokens.add(row)
            Reply(201, "")
        }
        "DELETE push_tokens" -> {
            pushTokens.removeAll { it.first == u.id && "eq." + it.first == q["user_id"] && "eq." + it.second == q["platform"] && "eq." + it.third == q["token"] }
            Reply(204, "")
        }
        else -> throw Fail(404, "PGRST205", "No table $name")
    }

    private fun angelRow(a: Angel) = JSONObject().put("id", a.id).put("display_name", a.displayName).put("status", a.status)

    /**
     * Column lists are only split on commas. PostgREST's *, renaming, casts and embedded resources
     * are not handled, and a name missing from the row comes back as null, whereas PostgREST
     * answers an unknown column with an error.
     */
    private fun select(rows: List<JSONObject>, columns: String?): String {
        val cols = columns?.split(",")
        return JSONArray(rows.map { r -> if (cols == null) r else JSONObject().also { o -> cols.forEach { c -> o.put(c, r.opt(c) ?: JSONObject.NULL) } } }).toString()
    }

    // ---------- rpc ----------

    private fun ownSession(u: User, id: String): Session =
        sessions.find { it.id == id && it.userId == u.id } ?: throw Fail(404, "not_found", "No such session")

    private fun live(s: Session) = s.state in setOf("ARMED", "CHECKIN_GRACE", "ACTIVE_SESSION")

    private fun end(s: Session, reason: String) { s.state = "ENDED"; s.endedAt = now(); s.endReason = reason }

    private fun trigger(s: Session, type: String) { s.state = "ACTIVE_SESSION"; s.triggeredAt = now(); s.triggerType = type }

    private fun rpc(name: String, b: JSONObject, u: User): Reply = when (name) {
        "checkin_extend" -> {
            val s = ownSession(u, b.getString("p_session_id"))
            if (s.state != "ARMED" && s.state != "CHECKIN_GRACE") throw Fail(409, "invalid_state", "Session is ${s.state}")
            s.state = "ARMED"; s.checkinDeadline = b.getString("p_checkin_deadline")
            Reply(200, JSONObject().put("checkin_deadline", s.checkinDeadline).toString())
        }
        "checkin_grace_enter" -> {
            val s = ownSession(u, b.getString("p_session_id"))
            if (s.state != "ARMED") throw Fail(409, "invalid_state", "Session is ${s.state}")
            s.state = "CHECKIN_GRACE"
            Reply(200, "null")
        }
        "disarm_session" -> {
            val s = ownSession(u, b.getString("p_session_id"))
            if (s.state != "ARMED" && s.state != "CHECKIN_GRACE") throw Fail(409, "invalid_state", "Session is ${s.state}")
            val pin = if (b.has("p_pin")) b.getString("p_pin") else null
            when (pin) {
                null, u.safePin -> end(s, "disarmed")
                u.duressPin -> { trigger(s, "duress"); s.duress = true }
                else -> throw Fail(403, "invalid_pin", "Wrong PIN")
            }
            Reply(200, "null")
        }
        "trigger_session" -> {
            val s = ownSession(u, b.getString("p_session_id"))
            if (s.state != "ARMED" && s.state != "CHECKIN_GRACE") throw Fail(409, "invalid_state", "Session is ${s.state}")
            trigger(s, b.getString("p_trigger_type"))
            Reply(200, JSONObject().put("angels_alerted", s.angels.size).toString())
        }
        "ingest_point" -> {
            val s = ownSession(u, b.getString("p_session_id"))
            val list = points.getOrPut(s.id) { mutableListOf() }
            val seq = b.getInt("p_seq")
            if (list.none { it.seq == seq }) list.add(Point(seq, b.getString("p_iv"), b.getString("p_ciphertext"), b.getString("p_recorded_at"), b.optBoolean("p_mock_location")))
            Reply(204, "")
        }
        "set_call_number" -> { u.callNumber = if (b.isNull("p_number")) null else b.getString("p_number"); Reply(200, "null") }
        "revoke_angel" -> Reply(200, angels.removeIf { it.id == b.getString("p_angel_id") && it.userId == u.id }.toString())
        "my_guardianships" -> Reply(200, JSONArray(guardianships.filter { it.protectedUserId == u.id }.map { g ->
            JSONObject().put("guardianship_id", g.id).put("angel_id", g.angelId)
                .put("angel_display_name", angels.find { it.id == g.angelId }?.displayName ?: "").put("status", gStatus(g))
                .put("invite_email", g.inviteEmail).put("invited_at", g.invitedAt).put("expires_at", iso(g.expiresAtMs))
                .put("accepted_at", g.acceptedAt ?: JSONObject.NULL)
        }).toString())
        "my_guardian_invites" -> Reply(200, JSONArray(guardianships.filter { it.inviteEmail.equals(u.email, true) && gStatus(it) == "invited" }.map { g ->
            JSONObject().put("guardianship_id", g.id).put("protected_display_name", name(g.protectedUserId))
                .put("invited_at", g.invitedAt).put("expires_at", iso(g.expiresAtMs))
        }).toString())
        "guardian_accept" -> {
            val g = guardianships.find { it.id == b.getString("p_guardianship_id") && it.inviteEmail.equals(u.email, true) }
                ?: throw Fail(404, "not_found", "No such invite")
            if (gStatus(g) != "invited") throw Fail(410, "gone", "This invite is no longer open")
            g.status = "active"; g.acceptedAt = now(); g.guardianUserId = u.id
            angels.find { it.id == g.angelId }?.linkedUserId = u.id
            Reply(200, "null")
        }
        "my_guarded" -> Reply(200, JSONArray(guardianships.filter { it.guardianUserId == u.id && it.status == "active" }.map { g ->
            JSONObject().put("guardianship_id", g.id).put("protected_display_name", name(g.protectedUserId)).put("accepted_at", g.acceptedAt)
        }).toString())
        "my_sent_proposals" -> Reply(200, JSONArray(proposals.filter { it.guardianship.guardianUserId == u.id }.map { p ->
            proposalRow(p).put("guardianship_id", p.guardianship.id).put("protected_display_name", name(p.guardianship.protectedUserId))
                .put("status", p.status).put("armed_until", p.armedUntil ?: JSONObject.NULL)
        }).toString())
        "my_proposals" -> Reply(200, JSONArray(proposals.filter { p ->
            p.guardianship.protectedUserId == u.id && !p.consumed && p.guardianship.status == "active" && ms(p.deadline) > System.currentTimeMillis()
        }.map { p -> proposalRow(p).put("guardian_display_name", name(p.guardianship.guardianUserId)).put("expires_at", p.deadline) }).toString())
        else -> throw Fail(404, "PGRST202", "No function $name")
    }

    private fun proposalRow(p: Proposal) = JSONObject().put("proposal_id", p.id).put("label", p.label ?: JSONObject.NULL)
        .put("proposed_start", p.start).put("proposed_checkin_deadline", p.deadline).put("created_at", p.createdAt)

    private fun gStatus(g: Guardianship) = if (g.status == "invited" && g.expiresAtMs <= System.currentTimeMillis()) "expired" else g.status

    private fun name(userId: String?) = users.find { it.id == userId }?.displayName ?: ""

    // ---------- edge functions ----------

    private fun function(name: String, b: JSONObject, u: User): Reply = when (name) {
        "arm" -> {
            if (sessions.any { it.userId == u.id && live(it) }) throw Fail(409, "invalid_state", "A session is already running")
            val confirmed = angels.filter { it.userId == u.id && it.status == "confirmed" }
            val s = Session(UUID.randomUUID().toString(), u.id, "ARMED", if (b.isNull("checkin_deadline")) null else b.getString("checkin_deadline"), confirmed.map { it.id })
            sessions.add(s)
            Reply(201, JSONObject().put("session_id", s.id).put("armed_at", s.armedAt).put("checkin_deadline", s.checkinDeadline ?: JSONObject.NULL)
                .put("angels", JSONArray(confirmed.map { a ->
                    val tokenId = UUID.randomUUID().toString()
                    JSONObject().put("angel_id", a.id).put("display_name", a.displayName).put("token_id", tokenId)
                        .put("share_url", "$url/s/$tokenId?sid=${s.id}")
                        .put("notifiable", pushTokens.any { it.first == a.linkedUserId })
                }))
                .put("system_health", JSONObject().put("checkin_cron_ok", true).put("purge_ok", true)).toString())
        }
        "close-session" -> {
            val pin = b.getString("pin")
            if (b.optBoolean("all_clear")) {
                val open = sessions.filter { it.userId == u.id && live(it) }
                when (pin) {
                    u.safePin -> open.forEach { end(it, "all_clear") }
                    u.duressPin -> Unit
                    else -> throw Fail(403, "invalid_pin", "Wrong PIN")
                }
                Reply(200, JSONObject().put("closed", open.size).toString())
            } else {
                val s = ownSession(u, b.getString("session_id"))
                if (!live(s)) throw Fail(409, "invalid_state", "Session is ${s.state}")
                when (pin) {
                    u.safePin -> end(s, "pin")
                    u.duressPin -> { if (s.state != "ACTIVE_SESSION") trigger(s, "duress"); s.duress = true }
                    else -> throw Fail(403, "invalid_pin", "Wrong PIN")
                }
                Reply(200, JSONObject().put("state", "ENDED").put("ended_at", s.endedAt ?: now()).toString())
            }
        }
        "sessions-gate" -> if (b.getString("pin") == u.safePin) Reply(200, JSONObject().put("ok", true).toString()) else throw Fail(403, "invalid_pin", "Wrong PIN")
        "pins" -> {
            if (u.safePin != null || b.has("password") || b.has("otp_code")) reauth(u, b)
            val safe = b.getString("safe_pin"); val duress = b.getString("duress_pin")
            if (!safe.matches(PIN) || !duress.matches(PIN) || safe == duress) throw Fail(400, "invalid_pins", "PINs must be 4 to 8 digits and differ")
            u.safePin = safe; u.duressPin = duress; u.pinUpdatedAt = now()
            b.optString("new_password").takeIf { it.isNotBlank() }?.let { u.password = it }
            Reply(200, "{}")
        }
        "delete-account" -> {
            reauth(u, b)
            users.remove(u)
            sessions.removeAll { it.userId == u.id }
            angels.removeAll { it.userId == u.id }
            pushTokens.removeAll { it.first == u.id }
            guardianships.removeAll { it.protectedUserId == u.id }
            Reply(200, "{}")
        }
        "angel-invite" -> {
            val a = angels.find { it.id == b.getString("angel_id") && it.userId == u.id } ?: throw Fail(404, "not_found", "No such Angel")
            a.consentToken = UUID.randomUUID().toString()
            Reply(201, JSONObject().put("consent_url", "$url/consent/${a.consentToken}").toString())
        }
        "guardian-invite" -> {
            reauth(u, b)
            val a = angels.find { it.id == b.getString("angel_id") && it.userId == u.id } ?: throw Fail(404, "not_found", "No such Angel")
            if (guardianships.any { it.angelId == a.id && gStatus(it) in setOf("invited", "active") }) throw Fail(409, "already", "Already a guardian or invited")
            val g = Guardianship(UUID.randomUUID().toString(), u.id, a.id, b.getString("email").trim()).also { guardianships.add(it) }
            Reply(201, JSONObject().put("guardianship_id", g.id).put("status", g.status).toString())
        }
        "guardian-revoke" -> {
            val g = guardianships.find { it.id == b.getString("guardianship_id") && (it.protectedUserId == u.id || it.guardianUserId == u.id) }
                ?: throw Fail(404, "not_found", "No such guardianship")
            g.status = "revoked"
            Reply(200, "{}")
        }
        "guardian-propose" -> {
            val g = guardianships.find { it.id == b.getString("guardianship_id") && it.guardianUserId == u.id && it.status == "active" }
                ?: throw Fail(404, "not_found", "No such guardianship")
            val start = b.getString("proposed_start"); val deadline = b.getString("proposed_checkin_deadline")
            if (ms(deadline) <= ms(start)) throw Fail(400, "invalid_request", "The deadline must come after the start")
            val open = proposals.filter { it.guardianship == g && it.status != "expired" && ms(it.deadline) > System.currentTimeMillis() }
            if (open.isNotEmpty()) throw Fail(409, "window_open", "A check-in window is already open")
            val p = Proposal(UUID.randomUUID().toString(), g, b.optString("label").takeIf { it.isNotBlank() }, start, deadline).also { proposals.add(it) }
            val push = pushTokens.any { it.first == g.protectedUserId }
            Reply(201, JSONObject().put("proposal_id", p.id).put("expires_at", deadline).put("delivery", if (push) "push" else "on_open").toString())
        }
        "proposal-armed" -> {
            val p = proposals.find { it.id == b.getString("proposal_id") && it.guardianship.protectedUserId == u.id }
                ?: throw Fail(404, "not_found", "No such proposal")
            p.consumed = true
            if (b.optBoolean("tell_guardian")) { p.status = "armed"; p.armedUntil = b.optString("armed_until").takeIf { it.isNotBlank() } }
            Reply(200, "{}")
        }
        else -> throw Fail(404, "not_found", "No function $name")
    }

    // ---------- the consent link an invited Angel opens ----------

    private fun consent(method: String, token: String): Reply {
        val a = angels.find { it.consentToken == token } ?: return Reply(404, "<p>This invite link is no longer valid.</p>")
        if (method == "POST") {
            a.status = "confirmed"
            return Reply(200, "<p>Thank you. You are now an Angel for ${name(a.userId)}.</p>")
        }
        return Reply(200, "<form method=\"post\"><p>${name(a.userId)} asks you to be their Angel.</p><button>I agree</button></form>")
    }

    companion object {
        private val rng = SecureRandom()
        private val PIN = Regex("^[0-9]{4,8}$")

        fun now(): String = Instant.now().toString()
        fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()
        fun ms(iso: String): Long = Instant.parse(iso).toEpochMilli()
        fun json(body: String): JSONObject = if (body.isBlank()) JSONObject() else JSONObject(body)

        fun query(raw: String?): Map<String, String> = raw.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

        /** Accounts from a JSON file: [{"email","password","display_name","safe_pin"?,"duress_pin"?}]. */
        fun accounts(file: File): List<Account> {
            val arr = JSONArray(file.readText())
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Account(o.getString("email"), o.getString("password"), o.getString("display_name"),
                    o.optString("safe_pin").ifBlank { null }, o.optString("duress_pin").ifBlank { null })
            }
        }
    }
}

fun main(args: Array<String>) {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args[it + 1] }
    val stub = BackendStub(
        BackendStub.accounts(File(arg("--accounts") ?: "stubs/backend/accounts.json")),
        arg("--port")?.toInt() ?: 54321,
        arg("--token-ttl")?.toLong() ?: 3600,
    ).start()
    println("[backend-stub] listening on ${stub.url}")
}
