/*
 * Wraps the server's HTTP API for the app: JSON actions, raw block uploads, file downloads and one
 * multipart avatar upload. Every request starts in open, which applies the timeouts, user agent,
 * token and language headers. JSON requests then run inside withRetry, which repeats transient
 * failures with growing pauses, and answer, which turns the reply into a JSONObject or throws an
 * ApiException. The token is shared state: the login, two-factor and verify steps store it through
 * session, logout clears it, and every later request reads it. The typed methods only build a
 * body, send it with call and hand the reply to a parser.
 */
package com.welmelix.app.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Talks to the server's JSON API: each action is a POST with a JSON object body and a
 * JSON object back. Blocks go up raw through [postBlock]; file bytes come from [openFile].
 *
 * The token is sent as the `X-WelmeLix-Token` header.
 */
class ApiClient(server: String, token: String = "", private val agent: String = "WelmeLix-Android") {
    /** Base URL as cleaned by [cleanServer]. */
    val server: String = cleanServer(server)
    /**
     * Written by session and logout and read by open on whichever thread sends a request; while it
     * is empty no token header is sent.
     */
    @Volatile var token: String = token

    /**
     * Gets called before every real request attempt.
     */
    @Volatile var beforeRequest: ((String) -> Unit)? = null

    /**
     * Read by open for every new connection, so a change affects only later requests.
     */
    var connectTimeoutMs = 15_000
    /**
     * Base read timeout; postBlock adds time on top of it for large blocks.
     */
    var readTimeoutMs = 60_000
    /**
     * Number of extra attempts after the first, so the default 3 allows four tries in all.
     */
    var retries = 3
    /**
     * First pause between attempts; withRetry doubles it after each failure.
     */
    var retryBaseMs = 500L

    // ---- counters ----

    val calls = AtomicInteger(0)
    /**
     * blockPosts and bytesUp grow only after a block upload succeeds, while calls counts each call
     * or avatar upload once, however many retries it takes.
     */
    val blockPosts = AtomicInteger(0)
    val bytesUp = AtomicLong(0)

    // ---------- plumbing ----------

    private fun open(url: String, method: String, timeout: Int): HttpURLConnection {
        // Each request gets its own connection, which the caller disconnects when done.
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = connectTimeoutMs
        c.readTimeout = timeout
        c.useCaches = false
        c.instanceFollowRedirects = true
        c.setRequestProperty("User-Agent", agent)
        c.setRequestProperty("Accept", "application/json")
        // Plain http connections ask the server to close after the reply instead of staying open;
        // https connections keep the default.
        if (!isHttps()) c.setRequestProperty("Connection", "close")
        // Requests sent before sign-in, while token is empty, go out without the token header.
        if (token.isNotEmpty()) c.setRequestProperty(TOKEN_HEADER, token)
        // lang lives in the companion, so one value is shared by every client instance.
        if (lang.isNotEmpty()) c.setRequestProperty("Accept-Language", lang)
        return c
    }

    /**
     * server is already cleaned, so its scheme is lowercase and this prefix test holds whatever
     * case the user typed.
     */
    private fun isHttps(): Boolean = server.startsWith("https://")

    /** Runs [block] with the retry/hook rules applied. */
    private fun <T> withRetry(label: String, block: () -> T): T {
        // A blank address fails at once, before the hook runs or any attempt is made.
        if (server.isEmpty()) throw NetworkException("The server address is missing.")
        var attempt = 0
        while (true) {
            try {
                // The hook runs before each attempt, retries included, with the action label.
                beforeRequest?.invoke(label)
                return block()
            } catch (e: ApiException) {
                // Application errors such as bad credentials or a rejected body are thrown at
                // once; only network-type errors are retried.
                if (e !is NetworkException) throw e
                if (attempt >= retries) throw e
            } catch (e: IOException) {
                // Raw I/O failures are retried and, once retries are spent, rethrown as a
                // NetworkException carrying the cause's message or class name.
                if (attempt >= retries) {
                    throw NetworkException("The server cannot be reached (${e.message ?: e.javaClass.simpleName}).")
                }
            }
            // Exponential backoff: with retryBaseMs 500 and retries 3, failures on attempts 0, 1
            // and 2 pause 500, 1000 and 2000 ms, and a failure on attempt 3 is thrown.
            val delay = retryBaseMs * (1L shl attempt++)
            try { Thread.sleep(delay) } catch (_: InterruptedException) {
                // The interrupt flag is restored before the wait is abandoned as a cancellation,
                // so code further up can still see it.
                Thread.currentThread().interrupt()
                throw CancelledException()
            }
        }
    }

    private fun answer(c: HttpURLConnection): JSONObject {
        // responseCode sends the request if needed and may throw IOException, which withRetry
        // treats as retryable.
        val code = c.responseCode
        // Error statuses carry their body on errorStream; readAll turns a null stream into an
        // empty string, which then fails to parse below.
        val text = readAll(if (code >= 400) c.errorStream else c.inputStream)
        val j = try { JSONObject(text) } catch (_: Exception) { null }
        // Without a JSON body, 401, 413 and 429 become final errors, while every other status
        // becomes a NetworkException and is therefore retried.
        if (j == null) {
            if (code == 401) throw ApiException("auth", "Sign in again.", 401)
            if (code == 413) throw ApiException("too_large", "This is larger than the server takes.", 413)
            if (code == 429) throw ApiException("too_many", "Too many requests. Wait a moment and try again.", 429)
            throw NetworkException("The server gave an unexpected answer ($code).")
        }
        // Gateway statuses count as transient even when the body is JSON, so withRetry repeats
        // them.
        if (code == 502 || code == 503 || code == 504) {
            throw NetworkException("The server is busy ($code).")
        }
        // A JSON reply counts as success only when its ok field is true; a missing field means
        // failure.
        if (!j.optBoolean("ok", false)) {
            // For example a 401 reply of {"ok":false} yields error code auth with the message The
            // request failed.
            val err = j.optString("error").ifEmpty { if (code == 401) "auth" else "error" }
            val message = j.optString("message").ifEmpty { "The request failed." }
            // The parsed reply is attached so callers can read extra fields from the error.
            throw ApiException(err, message, code, j)
        }
        return j
    }

    // ---------- raw actions ----------

    /** One JSON action. Retries network failures. */
    fun call(action: String, body: JSONObject = JSONObject()): JSONObject {
        // Counted once per call, before any attempt, whatever the retry count.
        calls.incrementAndGet()
        // The body is serialised once outside the retry loop, so every attempt sends the same
        // bytes.
        val payload = body.toString().toByteArray(Charsets.UTF_8)
        return withRetry(action) {
            // The action name is URL-encoded into the a query parameter; the body always goes as
            // JSON.
            val c = open("$server/api.php?a=${URLEncoder.encode(action, "UTF-8")}", "POST", readTimeoutMs)
            try {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json")
                // use closes the output stream before answer reads the status.
                c.outputStream.use { it.write(payload) }
                answer(c)
            } finally { c.disconnect() }
        }
    }

    /**
     * Uploads one block, raw bytes as the body.
     * The read timeout grows with the block length.
     */
    fun postBlock(hash: String, buf: ByteArray, len: Int) {
        withRetry("block") {
            // For example a 4194304-byte block adds 409 seconds, since 4194304 / 10240 is 409 in
            // integer division, giving 469000 ms with the default base.
            val c = open("$server/sync/block/$hash", "POST", readTimeoutMs + (len / 10240) * 1000)
            try {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/octet-stream")
                // Fixed-length streaming lets HttpURLConnection send the body without buffering it
                // whole first; exactly len bytes must then be written.
                c.setFixedLengthStreamingMode(len)
                c.outputStream.use { it.write(buf, 0, len) }
                answer(c)
            } finally { c.disconnect() }
        }
        // Reached only after withRetry returned, so failed uploads are never counted.
        blockPosts.incrementAndGet()
        bytesUp.addAndGet(len.toLong())
    }

    /** The file bytes endpoint, same auth as the API, just not JSON out. */
    fun fileUrl(id: Long, query: Map<String, String> = emptyMap()): String =
        "$server/sync/file/$id${query(query)}"

    /**
     * Opens the file stream. The caller closes the connection after reading.
     * [from] adds a Range header for resuming a download.
     */
    fun openFile(id: Long, query: Map<String, String> = emptyMap(), from: Long = 0): HttpURLConnection {
        // This method makes a single attempt with no retry and leaves status handling to the
        // caller.
        if (server.isEmpty()) throw NetworkException("The server address is missing.")
        beforeRequest?.invoke("file")
        val c = open(fileUrl(id, query), "GET", readTimeoutMs)
        // Overrides the JSON Accept header set by open, since the body is file bytes.
        c.setRequestProperty("Accept", "*/*")
        // Asking for no content encoding keeps the stream and any Range offset in raw file bytes.
        c.setRequestProperty("Accept-Encoding", "identity")
        // For example from = 1000 sends bytes=1000-, asking for everything from that offset; 0 or
        // below requests the whole file.
        if (from > 0) c.setRequestProperty("Range", "bytes=$from-")
        return c
    }

    /** Reads a file fully into memory with the retry rules applied. */
    fun fetchBytes(id: Long, query: Map<String, String>, maxBytes: Int = 16 * 1024 * 1024): ByteArray? =
        withRetry("file") {
            val c = openFile(id, query)
            try {
                when (val code = c.responseCode) {
                    // A full and a partial reply are read the same way.
                    200, 206 -> c.inputStream.use { ins ->
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = ins.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            // The size is checked after each write, so up to one buffer beyond
                            // maxBytes is read before the too_large error, which withRetry does
                            // not repeat.
                            if (out.size() > maxBytes) {
                                throw ApiException("too_large", "This preview is too large.")
                            }
                        }
                        out.toByteArray()
                    }
                    // Missing or forbidden files, and 400 or 413 replies, give null instead of an
                    // error.
                    403, 404 -> null
                    // A 401 is final and not retried, while any status not listed falls to the
                    // NetworkException branch and is retried.
                    401 -> throw ApiException("auth", "Sign in again.", 401)
                    413, 400 -> null
                    else -> throw NetworkException("The server answered $code.")
                }
            } finally { c.disconnect() }
        }

    // ===========================================================
    // Auth + devices
    // ===========================================================

    fun ping(): ServerInfo = ServerInfo.from(call("ping").optJSONObject("server"))

    /**
     * The body passes through device.put before sending, and session makes the token from the
     * reply current.
     */
    fun login(email: String, password: String, device: DeviceId): AuthResult {
        val b = JSONObject().put("email", email).put("password", password)
        return session(call("login", device.put(b)))
    }

    /**
     * Sends the ticket, method, code and trust flag; as with login, the reply goes through session
     * so its token becomes current.
     */
    fun login2fa(ticket: String, method: String, code: String, trust: Boolean, device: DeviceId): AuthResult {
        val b = JSONObject().put("ticket", ticket).put("method", method).put("code", code).put("trust", trust)
        return session(call("login_2fa", device.put(b)))
    }

    /**
     * Only asks for a code to be sent; the token does not change here.
     */
    fun login2faSend(ticket: String, method: String): JSONObject =
        call("login_2fa_send", JSONObject().put("ticket", ticket).put("method", method))

    /**
     * Registration does not sign in; it only reports that a code was sent, and verify is the call
     * that goes through session.
     */
    fun register(name: String, email: String, password: String, device: DeviceId): CodeSent =
        CodeSent.from(call("register", device.put(JSONObject().put("name", name).put("email", email).put("password", password))))

    fun verify(email: String, code: String, device: DeviceId): AuthResult =
        session(call("verify", device.put(JSONObject().put("email", email).put("code", code))))

    fun verifyResend(email: String): CodeSent =
        CodeSent.from(call("verify_resend", JSONObject().put("email", email)))

    fun passwordForgot(email: String): CodeSent =
        CodeSent.from(call("password_forgot", JSONObject().put("email", email)))

    /**
     * The reply is discarded; failures surface as exceptions from call.
     */
    fun passwordReset(email: String, code: String, password: String) {
        call("password_reset", JSONObject().put("email", email).put("code", code).put("password", password))
    }

    /** Stores the token and hands back the record — one place where a token arrives. */
    private fun session(j: JSONObject): AuthResult {
        val r = AuthResult.from(j)
        // From here on every request sends this token in the header set by open.
        token = r.token
        return r
    }

    fun logout() {
        // The token is cleared even when the logout request fails, so the client ends up signed
        // out locally either way.
        try { call("logout") } finally { token = "" }
    }

    /** The current account, paired with the token in use. */
    fun me(): AuthResult = AuthResult.from(call("me").put("token", token))

    /**
     * Reports the platform and app version with the request.
     */
    fun feed(appVersion: String): Feed =
        Feed.from(call("feed", JSONObject().put("platform", "android").put("app_version", appVersion)))

    // ---- devices ----

    fun devices(): Devices {
        val j = call("devices_list")
        return Devices(
            devices = mapObjects(j.optJSONArray("devices")) { DeviceInfo.from(it) },
            canManage = j.truthy("can_manage"),
            maxDevices = j.optLong("max_devices")
        )
    }

    fun deviceRevoke(id: Long) {
        call("device_revoke", JSONObject().put("id", id))
    }

    // ---- 2FA maintenance ----

    fun twofaStatus(): JSONObject = call("twofa_status")

    // ---- appstats ping ----

    /** @return the server's chosen interval, or -1 when it switched the ping off */
    fun appstatsPing(installId: String, event: String, version: String, os: String, arch: String, lang: String): Int {
        val j = call("appstats_ping", JSONObject()
            .put("install_id", installId).put("event", event).put("version", version)
            .put("os", os).put("arch", arch).put("lang", lang)
            .put("platform", "android"))
        // When the reply carries no interval the default is 120.
        return if (j.truthy("off")) -1 else j.optInt("interval", 120)
    }

    // ===========================================================
    // Sync — every verb the engine needs.
    // ===========================================================

    fun syncMe(): SyncMe = SyncMe.from(call("sync_me"))

    fun roots(): List<Root> = Root.list(call("sync_roots").optJSONArray("roots"))

    fun list(root: String, parent: Long): Listing =
        Listing.from(call("sync_list", JSONObject().put("root", root).put("parent", parent)))

    fun info(id: Long): JSONObject = call("sync_info", JSONObject().put("id", id))

    /**
     * getJSONObject throws a JSONException when the reply has no entry object; that error is not
     * retried, since the request itself already succeeded.
     */
    fun mkdir(root: String, parent: Long, name: String): Entry =
        Entry.from(call("sync_mkdir", JSONObject().put("root", root).put("parent", parent).put("name", name)).getJSONObject("entry"))

    /**
     * The caller's body is sent unchanged.
     */
    fun commit(body: JSONObject): JSONObject = call("sync_commit", body)

    /** Block information for a file; [version] is sent only when set. */
    fun blocks(id: Long, version: Long = 0): JSONObject =
        call("sync_blocks", JSONObject().put("id", id).apply { if (version > 0) put("version", version) })

    /**
     * Rename and move share the sync_move action; a rename sends only the new name and leaves root
     * and parent out.
     */
    fun rename(id: Long, name: String): Entry =
        Entry.from(call("sync_move", JSONObject().put("id", id).put("name", name)).getJSONObject("entry"))

    fun move(id: Long, root: String, parent: Long, auto: Boolean = true): Entry =
        Entry.from(call("sync_move", JSONObject().put("id", id).put("root", root).put("parent", parent).put("auto", auto)).getJSONObject("entry"))

    /** A server-side copy. */
    fun copy(id: Long, root: String, parent: Long): Entry =
        Entry.from(call("sync_copy", JSONObject().put("id", id).put("root", root).put("parent", parent)).getJSONObject("entry"))

    /**
     * @param base the version the caller last knew — stale deletes come back as a
     *   conflict instead of deleting over a remote edit.
     */
    fun delete(id: Long, base: String? = null): Int {
        // base is added only when given, so without it the request carries no base field.
        val j = call("sync_delete", JSONObject().put("id", id).apply { if (base != null) put("base", base) })
        // A conflict arrives in a successful reply, so it is turned into an ApiException with
        // status 409 here, outside withRetry, and is not repeated.
        if (j.truthy("conflict")) {
            throw ApiException("conflict", "The file changed on the server. Nothing was deleted.", 409, j)
        }
        // Returns the deleted count, or 0 when the field is missing.
        return j.optInt("deleted")
    }

    /**
     * Several ids go in one request as a JSON array under ids.
     */
    fun deleteMany(ids: List<Long>): Int =
        call("sync_delete", JSONObject().put("ids", JSONArray(ids))).optInt("deleted")

    // ---- trash ----

    fun trash(root: String = ""): List<Entry> =
        Entry.list(call("sync_trash", JSONObject().put("root", root)))

    fun restore(id: Long): Entry =
        Entry.from(call("sync_restore", JSONObject().put("id", id)).getJSONObject("entry"))

    fun purge(id: Long) {
        call("sync_purge", JSONObject().put("id", id))
    }

    /**
     * Returns the purged count; an empty root is still sent as the root field.
     */
    fun emptyTrash(root: String = ""): Int =
        call("sync_empty_trash", JSONObject().put("root", root)).optInt("purged")

    // ---- versions ----

    fun versions(id: Long): Versions {
        val j = call("sync_versions", JSONObject().put("id", id))
        return Versions(
            versions = mapObjects(j.optJSONArray("versions")) { Version.from(it) },
            days = j.optInt("days"),
            history = j.truthy("history")
        )
    }

    fun restoreVersion(id: Long, version: Long): Entry =
        Entry.from(call("sync_restore_version", JSONObject().put("id", id).put("version", version)).getJSONObject("entry"))

    // ---- search / starred / recent ----

    fun search(q: String): List<Entry> =
        Entry.list(call("sync_search", JSONObject().put("q", q)))

    fun starred(): List<Entry> = Entry.list(call("sync_starred"))

    fun recent(): List<Entry> = Entry.list(call("sync_recent"))

    /** The "shared by me" list. */
    fun sharedByMe(): List<Entry> = Entry.list(call("sync_shared_by_me"))

    /**
     * Returns the star state read from the reply, not the value that was asked for.
     */
    fun star(id: Long, on: Boolean): Boolean =
        call("sync_star", JSONObject().put("id", id).put("star", on)).truthy("star")

    // ---- signed URLs + delta ----

    fun signedUrl(id: Long, dl: Boolean = false, minutes: Int = 60): String {
        val b = JSONObject().put("id", id).put("minutes", minutes)
        // dl is sent as 1 only when a download link is wanted; otherwise the field is absent.
        if (dl) b.put("dl", 1)
        return call("sync_file_url", b).optString("url")
    }

    /**
     * limit defaults to 2000 and is always sent along with root and cursor.
     */
    fun delta(root: String, cursor: String, limit: Int = 2000): Delta =
        Delta.from(call("sync_delta", JSONObject().put("root", root).put("cursor", cursor).put("limit", limit)))

    /**
     * Asks which roots changed since the given cursors.
     *
     * @param cursors root id → last applied cursor
     * @return the server's `changed` and `roots` lists
     */
    fun poll(cursors: Map<String, String>): Pair<List<String>, List<String>> {
        val map = JSONObject()
        // Each root id becomes a key of the cursors object, holding that root's cursor.
        cursors.forEach { (root, cursor) -> map.put(root, cursor) }
        val j = call("sync_poll", JSONObject().put("cursors", map))
        return Pair(strings(j.optJSONArray("changed")), strings(j.optJSONArray("roots")))
    }

    // ---- public links ----

    fun linkCreate(id: Long, password: String = "", expires: Long = 0, allowDownload: Boolean = true, maxDownloads: Long = 0): Link {
        // Optional settings are added only when set: a positive expiry or download cap and a
        // non-empty password.
        val b = JSONObject().put("id", id).put("allow_download", allowDownload)
        if (expires > 0) b.put("expires", expires)
        if (maxDownloads > 0) b.put("max_downloads", maxDownloads)
        if (password.isNotEmpty()) b.put("password", password)
        return Link.from(call("sync_link_create", b).getJSONObject("link"))
    }

    fun links(id: Long = 0): List<Link> {
        val b = JSONObject()
        // An id of 0 or less sends an empty body with no id filter.
        if (id > 0) b.put("id", id)
        return mapObjects(call("sync_links", b).optJSONArray("links")) { Link.from(it) }
    }

    /**
     * JSONObject.put changes the caller's changes object itself, so that object holds the link key
     * after this call.
     */
    fun linkUpdate(link: Long, changes: JSONObject): Link =
        Link.from(call("sync_link_update", changes.put("link", link)).getJSONObject("link"))

    fun linkDelete(link: Long) {
        call("sync_link_delete", JSONObject().put("link", link))
    }

    // ---- shares (members) ----

    fun shareList(id: Long): Members =
        Members.from(call("sync_share_list", JSONObject().put("id", id)))

    fun shareAdd(id: Long, email: String, role: String): Members =
        Members.from(call("sync_share_add", JSONObject().put("id", id).put("email", email).put("role", role)))

    fun shareRemove(id: Long, share: Long): Members =
        Members.from(call("sync_share_remove", JSONObject().put("id", id).put("share", share)))

    /** Leave a folder shared into you. */
    fun shareLeave(root: String): List<Root> =
        Root.list(call("sync_share_leave", JSONObject().put("root", root)).optJSONArray("roots"))

    // ===========================================================
    // Requests (file requests + drops)
    // ===========================================================

    /**
     * Creates a file request on a folder. [message] and [expires] are sent only when set.
     */
    fun requestCreate(folder: Long, title: String, message: String = "", expires: Long = 0): FileRequest {
        // The folder id goes under the id key, next to the title.
        val b = JSONObject().put("id", folder).put("title", title)
        if (message.isNotEmpty()) b.put("message", message)
        if (expires > 0) b.put("expires", expires)
        return FileRequest.from(call("sync_request_create", b).getJSONObject("request"))
    }

    fun requests(): List<FileRequest> =
        mapObjects(call("sync_requests").optJSONArray("requests")) { FileRequest.from(it) }

    fun requestUpdate(request: Long, changes: JSONObject): FileRequest =
        FileRequest.from(call("sync_request_update", changes.put("request", request)).getJSONObject("request"))

    fun requestDelete(request: Long) {
        call("sync_request_delete", JSONObject().put("request", request))
    }

    // ===========================================================
    // Photos
    // ===========================================================

    /**
     * One page of photos; [before] is sent only when set.
     */
    fun photos(before: String = "", limit: Int = 200): PhotoPage =
        PhotoPage.from(call("sync_photos", JSONObject().put("limit", limit).apply {
            // Without before, no before field is sent at all.
            if (before.isNotEmpty()) put("before", before)
        }))

    // ===========================================================
    // Account extras
    // ===========================================================

    /**
     * Uploads a new avatar and hands back the user record. Multipart body —
     * the only non-JSON upload on the wire.
     */
    fun avatarUpload(bytes: ByteArray, fileName: String = "avatar.jpg", mime: String = "image/jpeg"): User {
        // Counted like call, once per upload, since this method bypasses call.
        calls.incrementAndGet()
        // The boundary includes the current nanoTime in hex, so it changes from call to call.
        val boundary = "----WelmeLix${java.lang.Long.toHexString(System.nanoTime())}"
        // Double quotes are removed from the file name so it cannot close the quoted filename
        // field early.
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" +
            fileName.replace("\"", "") + "\"\r\nContent-Type: $mime\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        val headB = head.toByteArray(Charsets.UTF_8)
        val tailB = tail.toByteArray(Charsets.UTF_8)
        // The multipart pieces are built before the retry loop and written in full again on every
        // attempt.
        val reply = withRetry("avatar_upload") {
            val c = open("$server/api.php?a=avatar_upload", "POST", readTimeoutMs)
            try {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                // The declared length is the exact sum of head, file bytes and tail, matching the
                // three writes below.
                c.setFixedLengthStreamingMode(headB.size + bytes.size + tailB.size)
                c.outputStream.use { o ->
                    o.write(headB); o.write(bytes); o.write(tailB)
                }
                answer(c)
            } finally { c.disconnect() }
        }
        // A missing user object reaches User.from as null, since optJSONObject returns null for an
        // absent key.
        return User.from(reply.optJSONObject("user"))
    }

    /** Drops the avatar; hands back the freshened user record. */
    fun avatarRemove(): User = User.from(call("avatar_remove").optJSONObject("user"))

    // ---------- helpers ----------

    companion object {
        const val TOKEN_HEADER = "X-WelmeLix-Token"

        // Sent as Accept-Language by every instance whenever it is not empty.
        @Volatile var lang: String = ""

        // Each key and value is form-encoded, so a space becomes +; an empty map gives an empty
        // string, so fileUrl adds no question mark.
        fun query(q: Map<String, String>): String =
            if (q.isEmpty()) "" else "?" + q.entries.joinToString("&") {
                URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
            }

        /**
         * Accepts whatever a user typed and returns the base URL: scheme added when
         * missing, full endpoint URLs cut down to the base. Returns "" for something
         * that is not a web URL at all.
         */
        fun cleanServer(url: String?): String {
            var s = (url ?: "").trim()
            if (s.isEmpty()) return ""
            // Input without http or https gets https added, unless it already names some other
            // scheme, which is rejected.
            if (!Regex("^https?://", RegexOption.IGNORE_CASE).containsMatchIn(s)) {
                if (s.contains("://")) return "" // tel:, ftp:, javascript: …
                s = "https://$s"
            }
            s = s.replace(Regex("/(api|index|app)(\\.php)?([/?].*)?$", RegexOption.IGNORE_CASE), "").trimEnd('/')
            return try {
                val u = URI(s)
                // A URL without a host is not a web URL, so the result is empty.
                val host = u.host ?: return ""
                if (host.isEmpty() || s.contains(' ')) return ""
                // Scheme and host are lowercased, the port is kept only when one was given, and
                // the path loses trailing slashes.
                val scheme = u.scheme.lowercase()
                val port = if (u.port > 0) ":${u.port}" else ""
                // An IPv6 host without brackets gets them, so the port colon that may follow stays
                // unambiguous.
                val h = if (host.contains(':') && !host.startsWith("[")) "[$host]" else host
                "$scheme://${h.lowercase()}$port${(u.rawPath ?: "").trimEnd('/')}"
            } catch (_: Exception) {
                ""
            }
        }

        // Reads the stream to its end and closes it; a null stream, as errorStream can be, gives
        // an empty string.
        fun readAll(ins: InputStream?): String {
            if (ins == null) return ""
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            ins.use { i -> while (true) { val n = i.read(buf); if (n < 0) break; out.write(buf, 0, n) } }
            // Bytes are decoded as UTF-8 only after all are read, so multi-byte characters split
            // across buffer reads stay intact.
            return out.toString("UTF-8")
        }
    }
}
