/*
 * Wraps each backend endpoint in a suspend function that does blocking HttpURLConnection work on
 * Dispatchers.IO. Most requests go through open(), which joins prefs.baseUrl with the path and
 * attaches whatever credentials exist at that moment: the bearer token and user token from prefs,
 * and the in-memory unlockToken. Bodies are read through readBody and parsed with org.json. Shared
 * state flows between calls: checkHealth and setPassword set the volatile auth flags, unlock and
 * setPassword set unlockToken, and applyLogin writes the login fields into prefs, so a successful
 * unlock or login changes the headers of every later request. Failure handling varies by method:
 * some return false or null, others throw LeahcimApiException.
 */
package com.ralmeria.leahcim

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP client for the Leahcim backend, built on java.net.HttpURLConnection.
 */
class LeahcimClient(private val prefs: LeahcimPrefs) {

    // Auth state cached from /health.
    @Volatile
    var serverAuthConfigured: Boolean = false
    /**
     * Written only by checkHealth from the accounts_configured field of /health; it stays false
     * until a health check succeeds and parses. Volatile because it is written on an IO thread and
     * may be read from another.
     */
    @Volatile
    var accountsConfigured: Boolean = false

    /**
     * Does not connect; the request goes out on the first getOutputStream or responseCode call.
     * Headers are read from prefs and unlockToken on every call, so a token stored by one request
     * is sent by the next without any other step.
     */
    private fun open(path: String, method: String, connectMs: Int, readMs: Int): HttpURLConnection {
        val url = URL(prefs.baseUrl.trimEnd('/') + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = connectMs
            readTimeout = readMs
            setRequestProperty("Content-Type", "application/json")
            val tok = prefs.token
            // A blank token sends no Authorization header at all, rather than an empty "Bearer "
            // value.
            if (tok.isNotBlank()) setRequestProperty("Authorization", "Bearer $tok")
            // Unlock token, when present.
            unlockToken?.let { setRequestProperty("X-Unlock-Token", it) }
            // User login token, when present.
            val ut = prefs.userToken
            if (ut.isNotBlank()) setRequestProperty("X-User-Token", ut)
            // getOutputStream fails unless doOutput is set, so every POST caller relies on this;
            // GET requests stay without a body.
            if (method == "POST") doOutput = true
        }
    }

    /**
     * For a non-2xx status the error stream is used, so the server's error text still reaches the
     * caller's exception message; a null stream (no body) gives "". Because it reads responseCode,
     * the request is sent here, so any request body has to be written before this call. The text
     * is decoded with the platform default charset.
     */
    private fun readBody(conn: HttpURLConnection): String {
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        return stream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
    }

    /** True if the backend is reachable. Never throws. GETs /health, reads auth state. */
    suspend fun checkHealth(): Boolean = withContext(Dispatchers.IO) {
        // Every exception, including connection failure and timeout, becomes false.
        try {
            val conn = open("/health", "GET", 10_000, 15_000)
            // A non-2xx response returns false and leaves both auth flags at their previous
            // values.
            val ok = conn.responseCode in 200..299
            if (ok) {
                try {
                    // A body that fails to parse still returns true; the flags then keep their
                    // previous values.
                    val h = JSONObject(readBody(conn))
                    serverAuthConfigured = h.optBoolean("auth_configured", false)
                    accountsConfigured = h.optBoolean("accounts_configured", false)
                } catch (_: Exception) { /* ignore parse */ }
            }
            conn.disconnect()
            ok
        } catch (_: Exception) { false }
    }

    // --- Connection lock ---

    // Issued by /unlock or /set-password and sent back as X-Unlock-Token. Cleared by relock().
    @Volatile
    var unlockToken: String? = null

    /**
     * POST the entered passphrase to /unlock. Stores the returned token in memory.
     */
    suspend fun unlock(passphrase: String): Boolean = withContext(Dispatchers.IO) {
        // Returns true only when the status is 2xx and the body carries a non-blank unlock_token.
        // Any failure returns false without clearing a token already held.
        try {
            val conn = open("/unlock", "POST", 10_000, 15_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("passphrase", passphrase).toString())
            }
            // The body must be read before the 2xx check because readBody sends the request;
            // responseCode afterwards returns the cached status.
            val text = readBody(conn)
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            if (ok) {
                val tok = JSONObject(text).optString("unlock_token")
                // A blank token is stored as null, so a 2xx reply without unlock_token still
                // yields false and leaves later requests without X-Unlock-Token.
                unlockToken = tok.ifBlank { null }
                unlockToken != null
            } else false
        } catch (_: Exception) { false }
    }

    /**
     * Establish or change the server password; `current` is sent when given.
     */
    suspend fun setPassword(passphrase: String, current: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val conn = open("/set-password", "POST", 10_000, 15_000)
                val body = JSONObject().put("passphrase", passphrase)
                // Leaving current out is how a first password is set; when given it is sent next
                // to the new passphrase.
                if (current != null) body.put("current", current)
                OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
                val text = readBody(conn)
                val ok = conn.responseCode in 200..299
                conn.disconnect()
                if (ok) {
                    val tok = JSONObject(text).optString("unlock_token")
                    unlockToken = tok.ifBlank { null }
                    // Set on any 2xx even when no token came back, so this method can return false
                    // while serverAuthConfigured is already true.
                    serverAuthConfigured = true
                    unlockToken != null
                } else false
            } catch (_: Exception) { false }
        }

    /** Drop the in-memory unlock token (re-prompt unlock). */
    fun relock() {
        // Only the in-memory token is cleared; prefs and the server are untouched, and the next
        // requests go out without X-Unlock-Token.
        unlockToken = null
    }

    // --- Accounts ---

    private fun applyLogin(text: String): AccountUser {
        // All three fields are read before prefs are written: getString throws on a missing
        // username, role or token, so an incomplete reply leaves the stored login unchanged and
        // the caller's catch turns it into null.
        val o = JSONObject(text)
        val u = o.getString("username"); val r = o.getString("role")
        prefs.userToken = o.getString("token")
        prefs.username = u
        prefs.userRole = r
        return AccountUser(u, r)
    }

    /** Create the first admin. Returns the user, or null. */
    suspend fun bootstrapAdmin(username: String, password: String): AccountUser? =
        withContext(Dispatchers.IO) {
            // Shares its flow with login: on 2xx the reply is stored through applyLogin, so the
            // new admin becomes the logged-in user; a non-2xx, transport error or incomplete reply
            // gives null.
            try {
                val conn = open("/auth/bootstrap", "POST", 10_000, 15_000)
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("username", username).put("password", password).toString())
                }
                // The body is read first to send the request, then the cached status decides
                // between applyLogin and null.
                val text = readBody(conn); val ok = conn.responseCode in 200..299; conn.disconnect()
                if (ok) applyLogin(text) else null
            } catch (_: Exception) { null }
        }

    /** Log in with a username + password. Returns the user on success, or null. */
    suspend fun login(username: String, password: String): AccountUser? =
        withContext(Dispatchers.IO) {
            try {
                val conn = open("/auth/login", "POST", 10_000, 15_000)
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("username", username).put("password", password).toString())
                }
                val text = readBody(conn); val ok = conn.responseCode in 200..299; conn.disconnect()
                if (ok) applyLogin(text) else null
            } catch (_: Exception) { null }
        }

    /** Clear the stored user identity. */
    fun logout() {
        // Clears only the stored login; unlockToken and the bearer token stay, and the server is
        // not told.
        prefs.clearLogin()
    }

    /**
     * Reads prefs only, with no network call. A user is reported only when both username and
     * userToken are non-blank; the role may still be blank.
     */
    fun currentUser(): AccountUser? {
        val u = prefs.username
        val r = prefs.userRole
        return if (u.isNotBlank() && prefs.userToken.isNotBlank()) AccountUser(u, r) else null
    }

    /**
     * Unlike createUser and deleteUser this throws: LeahcimApiException on non-2xx, a JSON
     * exception if "users" or a field is missing, and transport exceptions as they come.
     */
    suspend fun listUsers(): List<AccountUser> = withContext(Dispatchers.IO) {
        val conn = open("/auth/users", "GET", 10_000, 15_000)
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val arr = JSONObject(text).getJSONArray("users")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it); AccountUser(o.getString("username"), o.getString("role"))
        }
    }

    /**
     * role defaults to "user" when the caller gives none. Only the status matters; the reply body
     * is never read.
     */
    suspend fun createUser(username: String, password: String, role: String = "user"): Boolean =
        withContext(Dispatchers.IO) {
            try {
                val conn = open("/auth/users", "POST", 10_000, 15_000)
                OutputStreamWriter(conn.outputStream).use {
                    it.write(JSONObject().put("username", username).put("password", password).put("role", role).toString())
                }
                // Getting responseCode sends the request; the result is true for any 2xx status.
                val code = conn.responseCode; conn.disconnect(); code in 200..299
            } catch (_: Exception) { false }
        }

    /**
     * Deletion goes as a POST to a separate path with the username in the body; returns false on
     * any non-2xx status or exception.
     */
    suspend fun deleteUser(username: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = open("/auth/users/delete", "POST", 10_000, 15_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("username", username).toString())
            }
            val code = conn.responseCode; conn.disconnect(); code in 200..299
        } catch (_: Exception) { false }
    }

    /** List stored conversations. */
    suspend fun listConversations(): List<Conversation> = withContext(Dispatchers.IO) {
        // Throws on non-2xx or when the reply has no "conversations" array.
        val conn = open("/conversations", "GET", 10_000, 15_000)
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val arr = JSONObject(text).getJSONArray("conversations")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // A missing title becomes "Chat " plus the id, so id "42" shows as "Chat 42"; the
            // third positional argument is the restricted flag, false when absent.
            Conversation(
                id = o.getString("id"),
                title = o.optString("title", "Chat ${o.getString("id")}"),
                o.optBoolean("restricted", false),
            )
        }
    }

    /**
     * Bulk-export the chats. Throws "no_export_endpoint" on a 404.
     */
    suspend fun fetchExport(): List<ImportedChat> = withContext(Dispatchers.IO) {
        // The read timeout is 60 seconds instead of 15, as the whole chat history comes back in
        // one reply.
        val conn = open("/export", "GET", 10_000, 60_000)
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        // A 404 gets its own fixed message so callers can tell a server without this endpoint from
        // other failures.
        if (code == 404) throw LeahcimApiException("no_export_endpoint")
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val arr = JSONObject(text).getJSONArray("chats")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            val msgsArr = o.getJSONArray("messages")
            val msgs = (0 until msgsArr.length()).map { j ->
                val m = msgsArr.getJSONObject(j)
                ChatMessage(
                    sender = runCatching {
                        // Enum lookup is by exact, case-sensitive name; a missing sender or one
                        // that names no Sender constant, such as "assistant" in lower case,
                        // becomes ASSISTANT instead of failing the whole export.
                        Sender.valueOf(m.optString("sender", "ASSISTANT"))
                    }.getOrDefault(Sender.ASSISTANT),
                    text = m.optString("text", ""),
                )
            }
            ImportedChat(o.getString("id"), o.optString("title", "Chat ${o.getString("id")}"), msgs)
        }
    }

    /** Mint a new empty conversation. Returns the created conversation. */
    suspend fun createConversation(title: String? = null): Conversation = withContext(Dispatchers.IO) {
        // Throws on non-2xx or when the reply has no "conversation" object.
        val conn = open("/conversations", "POST", 10_000, 15_000)
        val body = JSONObject()
        // With no title the body is "{}".
        if (title != null) body.put("title", title)
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val o = JSONObject(text).getJSONObject("conversation")
        // A missing title in the reply becomes "Untitled Conversation".
        Conversation(id = o.getString("id"), title = o.optString("title", "Untitled Conversation"))
    }

    /** Rename a conversation. */
    suspend fun setConversationTitle(conversationId: String, title: String) = withContext(Dispatchers.IO) {
        // Returns nothing; success is the absence of an exception.
        val conn = open("/conversations/title", "POST", 10_000, 15_000)
        OutputStreamWriter(conn.outputStream).use {
            it.write(JSONObject().put("conversation_id", conversationId).put("title", title).toString())
        }
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
    }

    // --- Approvals ---

    /** GET pending approvals. */
    suspend fun pendingApprovals(): List<ApprovalRequest> = withContext(Dispatchers.IO) {
        // Throws on non-2xx, but a reply without "pending" gives an empty list instead of an
        // error.
        val conn = open("/approvals", "GET", 10_000, 15_000)
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val arr = JSONObject(text).optJSONArray("pending") ?: return@withContext emptyList()
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Missing optional fields get defaults: empty nonce, summary and detail, kind "edit",
            // and expiresAt 0.0.
            ApprovalRequest(
                id = o.getString("id"),
                nonce = o.optString("nonce", ""),
                kind = o.optString("kind", "edit"),
                summary = o.optString("summary", ""),
                detail = o.optString("detail", ""),
                expiresAt = o.optDouble("expires_at", 0.0),
            )
        }
    }

    /**
     * The signature is made by the caller and sent as given; the id goes straight into the URL
     * path. The read timeout is 20 seconds here and on the other approval calls.
     */
    suspend fun approve(id: String, signatureB64: String) = withContext(Dispatchers.IO) {
        val conn = open("/approvals/$id/approve", "POST", 10_000, 20_000)
        OutputStreamWriter(conn.outputStream).use {
            it.write(JSONObject().put("signature", signatureB64).toString())
        }
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
    }

    suspend fun deny(id: String) = withContext(Dispatchers.IO) {
        val conn = open("/approvals/$id/deny", "POST", 10_000, 20_000)
        // Sends an empty JSON object as the POST body.
        OutputStreamWriter(conn.outputStream).use { it.write("{}") }
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
    }

    /**
     * Sends the given public key text and status to /approvals/register-key; throws on non-2xx.
     */
    suspend fun enrolDevice(pem: String, status: String) = withContext(Dispatchers.IO) {
        val conn = open("/approvals/register-key", "POST", 10_000, 20_000)
        OutputStreamWriter(conn.outputStream).use {
            it.write(JSONObject().put("public_key", pem).put("status", status).toString())
        }
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
    }

    /** Lock approvals to the device key while it is re-enrolled; the lock lasts lockTtlSec. */
    suspend fun lockDeviceKey(): KeyLock = withContext(Dispatchers.IO) {
        // Posts an empty JSON object; throws on non-2xx.
        val conn = open("/approvals/lock-key", "POST", 10_000, 20_000)
        OutputStreamWriter(conn.outputStream).use { it.write("{}") }
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        // A reply without lock_ttl_sec gives a lock of 0 seconds.
        KeyLock(JSONObject(text).optInt("lock_ttl_sec", 0))
    }

    /**
     * Holds the lock length in seconds from /approvals/lock-key.
     */
    data class KeyLock(val lockTtlSec: Int)

    /**
     * Shared by every delegate call. Non-2xx statuses are not thrown; they come back with the
     * parsed body so callers choose between a message, null or an exception. Transport exceptions
     * still propagate.
     */
    private suspend fun delegateCall(
        path: String, method: String, body: JSONObject? = null
    ): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        val conn = open(path, method, 10_000, 20_000)
        if (method == "POST") {
            // A POST with no body sends "{}"; GET requests write nothing.
            OutputStreamWriter(conn.outputStream).use { it.write((body ?: JSONObject()).toString()) }
        }
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        /**
         * A reply that is not JSON becomes an empty object, so callers read defaults through opt*
         * instead of failing.
         */
        val json = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
        code to json
    }

    /**
     * Missing fields become false, 0 or "", so a reply with any 2xx status and an unparsable body
     * yields an all-default status. The error message carries only the status, not the body.
     */
    suspend fun delegateStatus(): DelegateStatus {
        val (code, o) = delegateCall("/delegate/status", "GET")
        if (code !in 200..299) throw LeahcimApiException("Server error $code")
        return DelegateStatus(
            active = o.optBoolean("active"),
            secondsLeft = o.optInt("seconds_left"),
            recoveryWaitLeft = o.optInt("recovery_wait_left"),
            recoveryPending = o.optBoolean("recovery_pending"),
            codeSet = o.optBoolean("code_set"),
            keyRegistered = o.optBoolean("key_registered"),
            pendingKeyFingerprint = o.optString("pending_key_fingerprint", ""),
            recoveryFingerprint = o.optString("recovery_fingerprint", ""),
            recoveryAgeSec = o.optInt("recovery_age_sec"))
    }

    /** null on success, else the server's refusal detail. */
    suspend fun delegateSwitch(on: Boolean): String? {
        // The server's detail wins; without one the fixed hint with the status code is returned.
        val (code, o) = delegateCall(if (on) "/delegate/enable" else "/delegate/disable", "POST")
        return if (code in 200..299) null
        else o.optString("detail", "Refused ($code). Log in as the admin under Account.")
    }

    /** The new code, or null on refusal. */
    suspend fun delegateNewCode(): String? {
        // A 2xx reply without "code" returns "" rather than null, so callers cannot rely on null
        // alone to detect an empty code.
        val (code, o) = delegateCall("/delegate/new-code", "POST")
        return if (code in 200..299) o.optString("code") else null
    }

    /** null on success, else the refusal detail. */
    suspend fun delegateConfirmKey(fingerprint: String): String? {
        // Returns the server's detail on refusal, or "Refused (code)" when there is none.
        val (code, o) = delegateCall(
            "/delegate/confirm-key", "POST", JSONObject().put("fingerprint", fingerprint))
        return if (code in 200..299) null
        else o.optString("detail", "Refused ($code)")
    }

    /** The fingerprint of the requested key, or null on refusal. */
    suspend fun delegateRequestKey(pem: String): String? {
        // As in delegateNewCode, a 2xx reply without "fingerprint" gives "" rather than null.
        val (code, o) = delegateCall("/delegate/request-key", "POST", JSONObject().put("public_key", pem))
        return if (code in 200..299) o.optString("fingerprint") else null
    }

    /** Start a recovery. Null on success; else the reason (wrong/locked). */
    suspend fun delegateRecoveryStart(codeText: String): String? {
        val (code, o) = delegateCall("/delegate/recovery-start", "POST", JSONObject().put("code", codeText))
        // Only error "locked" is told apart; any other non-2xx, including server faults, is
        // reported as a wrong code.
        return when {
            code in 200..299 -> null
            o.optString("error") == "locked" -> "Too many wrong tries. Locked for an hour."
            else -> "That code is not right."
        }
    }

    /** A delegate call that must succeed: throws the server's refusal detail otherwise. */
    private suspend fun delegateOrThrow(path: String, body: JSONObject? = null, method: String = "POST"): JSONObject {
        // POST is the default; a null body is sent as "{}". On non-2xx the server's detail becomes
        // the exception message, or "Refused (code)" when none is given.
        val (code, o) = delegateCall(path, method, body)
        if (code !in 200..299) throw LeahcimApiException(o.optString("detail", "Refused ($code)"))
        return o
    }

    /** The recovery code that /delegate/new-code mints; throws on refusal. */
    suspend fun delegateMintRecoveryCode(): String =
        delegateNewCode() ?: throw LeahcimApiException("Refused. Log in as the admin under Account.")

    /**
     * Posts an empty body; the reply is discarded once the status is 2xx.
     */
    suspend fun delegateRevoke() { delegateOrThrow("/delegate/revoke") }

    suspend fun delegateConfirmRecovery(code: String) {
        // Sends the code under "code"; throws with the server's detail on refusal.
        delegateOrThrow("/delegate/confirm-recovery", JSONObject().put("code", code))
    }

    suspend fun delegateEarlyConfirm(code: String) {
        // Same request shape as delegateConfirmRecovery but to /delegate/early-confirm.
        delegateOrThrow("/delegate/early-confirm", JSONObject().put("code", code))
    }

    suspend fun delegateApproveFix(fingerprint: String, code: String) {
        // Sends both fingerprint and code; throws with the server's detail on refusal.
        delegateOrThrow("/delegate/approve-fix", JSONObject().put("fingerprint", fingerprint).put("code", code))
    }

    suspend fun delegateWithdrawFix(fingerprint: String, code: String) {
        // Same body as delegateApproveFix, sent to /delegate/withdraw-fix.
        delegateOrThrow("/delegate/withdraw-fix", JSONObject().put("fingerprint", fingerprint).put("code", code))
    }

    /** This phone's delegate fingerprint, as the server knows it. */
    suspend fun delegateFingerprint(): String =
        delegateOrThrow("/delegate/fingerprint", method = "GET").getString("fingerprint")

    /** Register this phone as the delegate with the owner's single-use code. */
    suspend fun delegateRegister(code: String) {
        // Throws with the server's detail on refusal; nothing is stored locally on success.
        delegateOrThrow("/delegate/register", JSONObject().put("code", code))
    }

    // --- Remote commands ---

    suspend fun collectCommands(target: String = "phone"): List<RemoteCommand> =
        withContext(Dispatchers.IO) {
            // Posts the target name, "phone" by default; throws on non-2xx, and a reply without
            // "commands" gives an empty list.
            val conn = open("/commands/collect", "POST", 10_000, 20_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("target", target).toString())
            }
            val text = readBody(conn)
            val code = conn.responseCode
            conn.disconnect()
            if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
            val arr = JSONObject(text).optJSONArray("commands") ?: return@withContext emptyList()
            (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                // Only id is required; missing text fields become "" and a missing expiry becomes
                // 0.0.
                RemoteCommand(
                    id = o.getString("id"),
                    action = o.optString("action", ""),
                    message = o.optString("message", ""),
                    fromDevice = o.optString("from_device", ""),
                    expiresAt = o.optDouble("expires_at", 0.0))
            }
        }

    /**
     * Never checks the status, so a rejected report does not throw; only transport errors surface.
     */
    suspend fun reportCommand(id: String, ok: Boolean, detail: String) {
        withContext(Dispatchers.IO) {
            val conn = open("/commands/$id/report", "POST", 10_000, 20_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("ok", ok).put("detail", detail).toString())
            }
            // Reading the body and status completes the exchange before disconnecting; both values
            // are discarded.
            readBody(conn); conn.responseCode; conn.disconnect()
        }
    }

    /** Queue a remote command for the target device. */
    suspend fun sendCommand(action: String, fromDevice: String, message: String = "",
                            target: String = "phone") {
        // Sends all four fields, with message "" and target "phone" by default; throws on non-2xx.
        withContext(Dispatchers.IO) {
            val conn = open("/commands", "POST", 10_000, 20_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject()
                    .put("action", action).put("from_device", fromDevice)
                    .put("message", message).put("target", target).toString())
            }
            val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
            if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        }
    }

    /**
     * Send a heartbeat with the device's state; battery and charging are only
     * sent when known.
     */
    suspend fun sendHeartbeat(device: String, appVersion: String,
                              batteryPct: Int?, charging: Boolean?, network: String) {
        // Throws on non-2xx, with only the status in the message.
        withContext(Dispatchers.IO) {
            val conn = open("/heartbeat", "POST", 10_000, 20_000)
            val body = JSONObject()
                .put("device", device).put("app_version", appVersion)
            // A null battery level or charging state leaves the key out entirely instead of
            // sending JSON null.
            batteryPct?.let { body.put("battery_pct", it) }
            charging?.let { body.put("charging", it) }
            body.put("network", network)
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            readBody(conn); val code = conn.responseCode; conn.disconnect()
            if (code !in 200..299) throw LeahcimApiException("Server error $code")
        }
    }

    /** Relay one location snapshot to the server's history. */
    suspend fun reportLocation(snapshot: JSONObject) {
        // The snapshot is forwarded unchanged; as with reportCommand, the status is not checked.
        withContext(Dispatchers.IO) {
            val conn = open("/location", "POST", 10_000, 20_000)
            OutputStreamWriter(conn.outputStream).use { it.write(snapshot.toString()) }
            readBody(conn); conn.responseCode; conn.disconnect()
        }
    }

    /**
     * Throws on non-2xx; a reply without "reports" gives an empty list. Entries come back as raw
     * JSON objects.
     */
    suspend fun locationHistory(): List<JSONObject> = withContext(Dispatchers.IO) {
        val conn = open("/location", "GET", 10_000, 20_000)
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        JSONObject(text).optJSONArray("reports")?.let { arr ->
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } ?: emptyList()
    }

    /** Alarm state; a body that isn't JSON yields empty fields. */
    suspend fun alarmState(): AlarmResult = withContext(Dispatchers.IO) {
        // Never throws on status; callers must check AlarmResult.status themselves.
        val conn = open("/alarm", "GET", 10_000, 15_000)
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        // A body that is not JSON gives an empty object, so every field takes its default.
        val o = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
        AlarmResult(code, o.optString("state", ""), o.optString("error", ""),
            o.optInt("tries_left", -1), o.optInt("locked_seconds", 0))
    }

    /** Send an alarm action, with the PIN as "code" when one is given. */
    suspend fun alarmAction(action: String, pin: String): AlarmResult =
        withContext(Dispatchers.IO) {
            // A longer 30-second read timeout than alarmState.
            val conn = open("/alarm", "POST", 10_000, 30_000)
            val body = JSONObject().put("action", action)
            // An empty PIN leaves "code" out of the body, so actions that need no PIN send only
            // "action".
            if (pin.isNotEmpty()) body.put("code", pin)
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
            val o = try { JSONObject(text) } catch (_: Throwable) { JSONObject() }
            AlarmResult(code, o.optString("state", ""), o.optString("error", ""),
                o.optInt("tries_left", -1), o.optInt("locked_seconds", 0))
        }

    /**
     * status is the raw HTTP code. triesLeft is -1 when the server sent none, which keeps "not
     * reported" apart from 0 tries left; lockedSeconds defaults to 0.
     */
    data class AlarmResult(
        val status: Int, val state: String, val error: String,
        val triesLeft: Int, val lockedSeconds: Int,
    )

    /**
     * Send a user turn (optionally with one image) to /chat and wait for the reply.
     */
    suspend fun sendChat(
        message: String,
        conversationId: String,
        imageBase64: String? = null,
        imageMediaType: String? = null,
    ): ChatReply = withContext(Dispatchers.IO) {
        /**
         * The read timeout is 180 seconds because this call blocks until the whole reply is ready.
         */
        val conn = open("/chat", "POST", 10_000, 180_000)
        val body = JSONObject().apply {
            put("message", message)
            put("conversation_id", conversationId)
            // Mode is always "general"; callers cannot choose another.
            put("mode", "general")
            if (imageBase64 != null) {
                put("image_base64", imageBase64)
                // Without a media type the image is labelled "image/jpeg".
                put("image_media_type", imageMediaType ?: "image/jpeg")
            }
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) {
            // Uses the JSON detail field when the error body has one, else the raw body text.
            val detail = try { JSONObject(text).optString("detail", text) } catch (_: Exception) { text }
            throw LeahcimApiException("Server error $code: $detail")
        }
        val o = JSONObject(text)
        /**
         * Takes the first non-blank of answer, response and message: {"response":"hi"} gives "hi",
         * and a reply with none of them gives "".
         */
        val answer = o.optString("answer").ifBlank { o.optString("response").ifBlank { o.optString("message") } }
        ChatReply(
            answer = answer,
            // Fall back to the thread we sent if the server didn't echo one.
            conversationId = o.optString("conversation_id", conversationId),
            status = o.optString("status", "completed"),
        )
    }

    // --- Asynchronous send: POST /send returns a message_id; the reply arrives over GET /stream. ---

    /** POST /send. Returns the message_id. Throws "no_send_endpoint" on a 404. */
    suspend fun sendAsync(
        message: String,
        conversationId: String,
        imageBase64: String? = null,
        imageMediaType: String? = null,
        images: List<Pair<String, String>>? = null, // (base64, mediaType)
    ): String = withContext(Dispatchers.IO) {
        // A 20-second read timeout is enough because the reply itself arrives later over /stream.
        val conn = open("/send", "POST", 10_000, 20_000)
        val body = JSONObject().apply {
            put("message", message)
            put("conversation_id", conversationId)
            // A non-empty images list wins and the single-image arguments are then ignored; an
            // empty or null list falls back to the single image, and with neither no image fields
            // are sent.
            when {
                !images.isNullOrEmpty() -> put("images", JSONArray().apply {
                    images.forEach { (b64, mt) ->
                        put(JSONObject().put("data", b64).put("media_type", mt))
                    }
                })
                imageBase64 != null -> {
                    put("image_base64", imageBase64)
                    put("image_media_type", imageMediaType ?: "image/jpeg")
                }
            }
        }
        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        // A 404 gets a fixed message so callers can tell a server without /send from other
        // failures.
        if (code == 404) throw LeahcimApiException("no_send_endpoint")
        if (code !in 200..299) {
            val detail = try { JSONObject(text).optString("detail", text) } catch (_: Exception) { text }
            throw LeahcimApiException("Server error $code: $detail")
        }
        // Throws if the 2xx reply has no message_id.
        JSONObject(text).getString("message_id")
    }

    /**
     * GET /stream — reads server-sent events until the stream ends, passing each
     * "data:" line's JSON to onEvent. Throws "no_stream_endpoint" on a 404.
     */
    suspend fun openStream(onOpen: () -> Unit, onEvent: (JSONObject) -> Unit) =
        withContext(Dispatchers.IO) {
            // A read timeout of 0 means HttpURLConnection waits without limit, so the stream can
            // stay idle between events.
            val conn = open("/stream", "GET", 10_000, 0) // no read timeout
            // Must be set before responseCode below, which sends the request.
            conn.setRequestProperty("Accept", "text/event-stream")
            // Only the status is checked before reading; a non-2xx response never calls onOpen.
            val code = conn.responseCode
            if (code == 404) {
                conn.disconnect()
                throw LeahcimApiException("no_stream_endpoint")
            }
            if (code !in 200..299) {
                conn.disconnect()
                throw LeahcimApiException("stream error $code")
            }
            // Runs after a 2xx status and before any line is read, on the IO dispatcher like
            // onEvent.
            onOpen()
            try {
                // Blocks until the server closes the stream or the read fails. Lines without a
                // "data:" prefix, such as event names and blank separators, are skipped, and each
                // data line is parsed on its own, not joined with the next.
                BufferedReader(InputStreamReader(conn.inputStream)).forEachLine { line ->
                    if (line.startsWith("data:")) {
                        // "data: {\"a\":1}" becomes "{\"a\":1}" after removing the five-character
                        // prefix and trimming.
                        val payload = line.substring(5).trim()
                        if (payload.isNotEmpty()) {
                            // This catch also swallows exceptions thrown by onEvent itself, not
                            // just JSON errors, so a failing handler does not end the stream.
                            try { onEvent(JSONObject(payload)) } catch (_: Exception) { /* malformed frame */ }
                        }
                    }
                }
            } finally {
                // Disconnects whether the stream ended normally or with an exception.
                conn.disconnect()
            }
        }


    /**
     * Server-side speech-to-text (POST /transcribe). Sends recorded audio as a
     * multipart form and returns the transcribed text.
     */
    suspend fun transcribe(wavBytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Builds its own connection instead of using open(), but sets the same three credential
        // headers with a multipart Content-Type.
        val url = URL(prefs.baseUrl.trimEnd('/') + "/transcribe")
        // The nanoTime suffix makes the boundary differ between calls.
        val boundary = "----LeahcimAudioBoundary" + System.nanoTime()
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 30_000
            doOutput = true
            setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            val tok = prefs.token
            if (tok.isNotBlank()) setRequestProperty("Authorization", "Bearer $tok")
            unlockToken?.let { setRequestProperty("X-Unlock-Token", it) }
            val ut = prefs.userToken
            if (ut.isNotBlank()) setRequestProperty("X-User-Token", ut)
        }
        // The part header names the form field "file" with filename "audio.wav"; the blank line
        // after Content-Type ends the part headers.
        val head = buildString {
            append("--").append(boundary).append("\r\n")
            append("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n")
            append("Content-Type: audio/wav\r\n\r\n")
        }.toByteArray(Charsets.UTF_8)
        // The closing boundary ends in "--", marking the end of the form.
        val tail = ("\r\n--$boundary--\r\n").toByteArray(Charsets.UTF_8)
        conn.outputStream.use { out ->
            out.write(head)
            out.write(wavBytes)
            out.write(tail)
            out.flush()
        }
        // Reading the body after writing sends the request and takes the status.
        val text = readBody(conn)
        val code = conn.responseCode
        conn.disconnect()
        if (code !in 200..299) {
            val detail = try { JSONObject(text).optString("detail", text) } catch (_: Exception) { text }
            throw LeahcimApiException("Transcribe error $code: $detail")
        }
        // A 2xx reply without "text" gives "", and surrounding whitespace is trimmed.
        JSONObject(text).optString("text", "").trim()
    }

    /** The files stored on the server. */
    suspend fun listFiles(): List<RemoteFile> = withContext(Dispatchers.IO) {
        // Throws on non-2xx or when the reply has no "files" array.
        val conn = open("/files", "GET", 10_000, 15_000)
        val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
        if (code !in 200..299) throw LeahcimApiException("Server error $code: $text")
        val arr = JSONObject(text).getJSONArray("files")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // size and mtime become 0 when missing; name is required.
            RemoteFile(o.getString("name"), o.optLong("size"), o.optLong("mtime"))
        }
    }

    /**
     * Upload a file (POST /upload, multipart: kind, filename, file). Returns the server's answer
     * about it.
     */
    suspend fun uploadFile(bytes: ByteArray, kind: String, filename: String): String =
        withContext(Dispatchers.IO) {
            // Like transcribe, each call gets a new boundary from nanoTime; the 180-second read
            // timeout covers the server's processing of the upload.
            val boundary = "----LeahcimUploadBoundary" + System.nanoTime()
            val conn = open("/upload", "POST", 10_000, 180_000)
            // Replaces the JSON Content-Type that open() set.
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Builds one plain text part with its headers, blank line and value.
            fun field(name: String, value: String) =
                "--$boundary\r\nContent-Disposition: form-data; name=\"$name\"\r\n\r\n$value\r\n"
            // Parts go in order: kind, filename, then the bytes. The file part's own filename is
            // always "upload"; the caller's filename travels only in the separate field.
            val head = (field("kind", kind) + field("filename", filename) +
                "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"upload\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray(Charsets.UTF_8)
            conn.outputStream.use { out ->
                out.write(head); out.write(bytes); out.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            val text = readBody(conn); val code = conn.responseCode; conn.disconnect()
            if (code !in 200..299) throw LeahcimApiException("Upload error $code: $text")
            // A 2xx reply without "answer" gives "".
            JSONObject(text).optString("answer", "")
        }

    /** Server-side text-to-speech (POST /speak). Returns WAV audio. */
    suspend fun synthesizeSpeech(text: String): ByteArray = withContext(Dispatchers.IO) {
        // Read timeout of 60 seconds while the server produces the audio.
        val conn = open("/speak", "POST", 10_000, 60_000)
        OutputStreamWriter(conn.outputStream).use { it.write(JSONObject().put("text", text).toString()) }
        // The status is checked first so that a successful body is read as raw bytes; readBody
        // would decode it as text.
        val code = conn.responseCode
        if (code !in 200..299) {
            val detail = readBody(conn); conn.disconnect()
            throw LeahcimApiException("Speech error $code: $detail")
        }
        // The whole audio is held in memory as one array.
        val audio = conn.inputStream.use { it.readBytes() }
        conn.disconnect()
        audio
    }

    /** Ask the backend to stop work on this conversation.
     *  Returns true if accepted; false (no throw) on any transport / non-2xx error. */
    suspend fun stopChat(conversationId: String): Boolean = withContext(Dispatchers.IO) {
        // Only the status is used; the body is never read.
        try {
            val conn = open("/stop", "POST", 10_000, 15_000)
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().put("conversation_id", conversationId).toString())
            }
            val ok = conn.responseCode in 200..299
            conn.disconnect()
            ok
        } catch (_: Exception) { false }
    }
}
