// Stand-in for the WelmeLix file server (HTTP, sign-in, account, files), used by tests and the start command.
package com.welmelix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.welmelix.stubs.StubStore.Account
import com.welmelix.stubs.StubStore.Companion.EMAIL
import com.welmelix.stubs.StubStore.Companion.hex
import com.welmelix.stubs.StubStore.Companion.now
import com.welmelix.stubs.StubStore.Companion.ok
import com.welmelix.stubs.StubStore.Device
import com.welmelix.stubs.StubStore.Fail
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the wire contract (shared/server-contract.md) on 127.0.0.1: `B/api.php?a=ACTION`,
 * `B/sync/block/HASH`, `B/sync/file/ID` and `B/avatar/ID`, with any path prefix in B.
 * Codes that a real server would mail are printed on stdout and kept for [lastCode].
 */
class StubServer(val dataDir: File? = null, val blockSize: Int = 4194304) {

    class Ping(val installId: String, val event: String, val version: String, val os: String,
               val arch: String, val lang: String, val platform: String)

    private class Code(val code: String, val sent: Long)
    private class Ticket(val account: Account, val created: Long) { var tries = 0 }

    private val store = StubStore(dataDir, blockSize)
    private val tokens = HashMap<String, Device>()
    private val devices = ArrayList<Device>()
    private val codes = HashMap<String, Code>()
    private val lastCodes = HashMap<String, String>()
    private val tickets = HashMap<String, Ticket>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** Every appstats_ping received, oldest first. */
    val pings: MutableList<Ping> = Collections.synchronizedList(ArrayList())
    /** When set, appstats_ping answers `{off:true}`. */
    @Volatile var statsOff = false

    val port: Int get() = http?.address?.port ?: 0
    val url: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        http = s
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
    }

    fun account(email: String): Account? = synchronized(store) { store.accounts[email.trim().lowercase()] }

    /** The last code "sent" to [email], whatever its purpose. */
    fun lastCode(email: String): String? = synchronized(store) { lastCodes[email.trim().lowercase()] }

    /** The current bytes of file [nodeId], or null when it is not a live file. */
    fun bytes(nodeId: Long): ByteArray? = synchronized(store) {
        store.nodes[nodeId]?.takeIf { it.live && !it.dir }?.current?.let { store.content(it) }
    }

    /** The node at [path] ("/a/b.txt") in the personal files of [email]. */
    fun find(email: String, path: String): StubStore.Node? = synchronized(store) {
        account(email)?.let { store.find(it, path) }
    }

    // ---------- HTTP ----------

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.replace(Regex("/{2,}"), "/")
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val host = ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"
            val body = ex.requestBody.readAllBytes()
            API.matchEntire(path)?.let { return json(ex, 200, api(ex, "http://$host${it.groupValues[1]}", query["a"] ?: "", body)) }
            BLOCK.matchEntire(path)?.let { return json(ex, 200, block(ex, it.groupValues[1].lowercase(), body)) }
            FILE.matchEntire(path)?.let { return file(ex, it.groupValues[1].toLong(), query) }
            AVATAR.matchEntire(path)?.let { m ->
                val pic = synchronized(store) { store.accounts.values.firstOrNull { it.id == m.groupValues[1].toLong() }?.avatar }
                    ?: throw Fail(404, "not_found", "There is no picture.")
                return send(ex, 200, pic, "image/jpeg")
            }
            throw Fail(404, "not_found", "Nothing is here.")
        } catch (f: Fail) {
            json(ex, f.status, error(f))
        } catch (e: Exception) {
            try { json(ex, 500, error(Fail(500, "error", "The request failed."))) } catch (_: Exception) {}
        } finally {
            ex.close()
        }
    }

    private fun error(f: Fail): JSONObject {
        val j = JSONObject().put("ok", false).put("error", f.key).put("message", f.message ?: "")
        f.extra?.let { x -> x.keys().forEach { if (it != "ok") j.put(it, x.get(it)) } }
        return j
    }

    private fun json(ex: HttpExchange, status: Int, j: JSONObject) =
        send(ex, status, j.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.write(body)
    }

    /** The device behind the request's token; 401 `auth` when there is none. */
    private fun session(ex: HttpExchange): Device {
        val d = tokens[ex.requestHeaders.getFirst(TOKEN) ?: ""]?.takeIf { !it.revoked }
            ?: throw Fail(401, "auth", "Sign in again.")
        d.lastSeen = now()
        return d
    }

    private fun block(ex: HttpExchange, hash: String, body: ByteArray): JSONObject = synchronized(store) {
        session(ex)
        if (body.size > blockSize) throw Fail(413, "too_large", "This is larger than the server takes.")
        if (body.isEmpty() || hex(StubStore.sha256(body)) != hash) throw Fail(400, "hash", "The block arrived damaged.")
        store.putBlock(hash, body)
        ok()
    }

    private fun file(ex: HttpExchange, id: Long, query: Map<String, String>) {
        val (bytes, name) = synchronized(store) {
            val exp = query["exp"]?.toLongOrNull()
            val me = if (exp != null && query["sig"] != null) null else session(ex).account
            val n = store.nodes[id]?.takeIf { it.live && !it.dir } ?: throw StubStore.notFound()
            if (me == null) {
                if (exp!! < now() || query["sig"] != store.sign(id, exp)) throw Fail(403, "forbidden", "This address has expired.")
            } else if (store.viewFor(me, n) == null) throw StubStore.notFound()
            store.content(n.current!!) to n.name
        }
        query["thumb"]?.toIntOrNull()?.let { size ->
            return send(ex, 200, thumbnail(bytes, name, size) ?: throw Fail(404, "not_found", "There is no preview."), "image/jpeg")
        }
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        if (query["dl"] == "1") ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${name.replace("\"", "")}\"")
        val range = Regex("^bytes=(\\d+)-(\\d*)$").find(ex.requestHeaders.getFirst("Range")?.trim() ?: "")
        if (range == null) return send(ex, 200, bytes, "application/octet-stream")
        val from = range.groupValues[1].toLong()
        if (from >= bytes.size) {
            ex.responseHeaders.set("Content-Range", "bytes */${bytes.size}")
            return json(ex, 416, error(Fail(416, "range", "The range is past the end of the file.")))
        }
        val to = range.groupValues[2].toLongOrNull()?.coerceAtMost(bytes.size - 1L) ?: (bytes.size - 1L)
        ex.responseHeaders.set("Content-Range", "bytes $from-$to/${bytes.size}")
        send(ex, 206, bytes.copyOfRange(from.toInt(), to.toInt() + 1), "application/octet-stream")
    }

    /** A JPEG that fits [size]×[size], or null when [name] is not a picture Java can read. */
    private fun thumbnail(bytes: ByteArray, name: String, size: Int): ByteArray? {
        if (StubStore.ext(name) !in StubStore.PICTURES) return null
        val img = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (_: Exception) { null } ?: return null
        val n = size.coerceIn(16, 2048).toDouble()
        val scale = minOf(1.0, n / img.width, n / img.height)
        val w = maxOf(1, (img.width * scale).roundToInt())
        val h = maxOf(1, (img.height * scale).roundToInt())
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(img, 0, 0, w, h, Color.WHITE, null)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(out, "jpg", it) }.toByteArray()
    }

    // ---------- JSON actions ----------

    private fun api(ex: HttpExchange, base: String, action: String, body: ByteArray): JSONObject = synchronized(store) {
        if (action == "avatar_upload") return avatarUpload(ex, base, body)
        val j = if (body.isEmpty()) JSONObject() else try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: Exception) {
            throw Fail(400, "invalid", "The request is not JSON.")
        }
        when (action) {
            "ping" -> ok().put("server", serverInfo(base))
            "login" -> login(j, base)
            "login_2fa" -> login2fa(j, base)
            "login_2fa_send" -> {
                val t = ticket(j)
                val a = t.account
                when (j.optString("method")) {
                    "email" -> ok().put("sent", JSONObject().put("to", mask(a.email))).put("resend_in", resend(a.email, "2fa").optInt("resend_in"))
                    "sms", "whatsapp" -> {
                        if (a.phone.isEmpty()) throw Fail(400, "method", "There is no phone number on this account.")
                        ok().put("sent", JSONObject().put("to", a.phone.take(3) + "***" + a.phone.takeLast(2))).put("resend_in", resend(a.email, "2fa").optInt("resend_in"))
                    }
                    else -> throw Fail(400, "method", "This method sends nothing.")
                }
            }
            "register" -> {
                val email = j.optString("email").trim().lowercase()
                if (!EMAIL.matches(email)) throw Fail(400, "email", "Enter a valid e-mail address.")
                if (j.optString("password").length < 8) throw Fail(400, "password", "Use at least 8 characters.")
                val old = store.accounts[email]
                if (old?.verified == true) throw Fail(409, "exists", "An account with this e-mail already exists.")
                val a = old ?: store.newAccount(email)
                a.name = j.optString("name").trim().ifEmpty { email.substringBefore('@') }
                a.password = pw(j.optString("password"))
                sendCode(email, "verify")
                codeSent(email, true, RESEND)
            }
            "verify" -> {
                val email = j.optString("email").trim().lowercase()
                val a = store.accounts[email] ?: throw Fail(400, "code", "The code is not right.")
                checkCode(email, "verify", j.optString("code"))
                a.verified = true
                store.joined(a)
                signIn(a, j, base)
            }
            "verify_resend" -> {
                val email = j.optString("email").trim().lowercase()
                if (store.accounts[email]?.verified == false) resend(email, "verify")
                else codeSent(email, false, 0).put("message", "There is nothing to confirm for this e-mail.")
            }
            "password_forgot" -> {
                val email = j.optString("email").trim().lowercase()
                if (store.accounts[email] != null) resend(email, "reset") else codeSent(email, true, RESEND)
            }
            "password_reset" -> {
                val email = j.optString("email").trim().lowercase()
                val a = store.accounts[email] ?: throw Fail(400, "code", "The code is not right.")
                if (j.optString("password").length < 8) throw Fail(400, "password", "Use at least 8 characters.")
                checkCode(email, "reset", j.optString("code"))
                a.password = pw(j.optString("password"))
                tokens.values.removeIf { it.account === a }
                ok()
            }
            "appstats_ping" -> {
                pings.add(Ping(j.optString("install_id"), j.optString("event"), j.optString("version"), j.optString("os"),
                    j.optString("arch"), j.optString("lang"), j.optString("platform")))
                if (statsOff) ok().put("off", true) else ok().put("interval", STATS_INTERVAL)
            }
            else -> {
                val dev = session(ex)
                val me = dev.account
                when (action) {
                    "logout" -> { tokens.remove(ex.requestHeaders.getFirst(TOKEN)); ok() }
                    "me" -> authJson(me, dev, base)
                    "twofa_status" -> ok().put("enabled", me.twofa)
                    "feed" -> ok().put("items", JSONArray().apply {
                        me.feed.forEach { f ->
                            put(JSONObject().put("id", f.id).put("type", f.type).put("title", f.title).put("body", f.body)
                                .put("url", f.url).put("placement", "").put("date", date(f.ts)).put("ts", f.ts).put("tag", ""))
                        }
                    }).put("last_id", store.ids).put("plan", plan(me)).put("server", serverInfo(base))
                    "devices_list" -> ok().put("devices", JSONArray().apply {
                        devices.filter { it.account === me && !it.revoked }.forEach { d ->
                            put(JSONObject().put("id", d.id).put("name", d.name).put("platform", d.platform)
                                .put("app_version", d.appVersion).put("last_seen", date(d.lastSeen))
                                .put("user_name", me.name).put("current", d === dev))
                        }
                    }).put("can_manage", true).put("max_devices", 0)
                    "device_revoke" -> {
                        val d = devices.firstOrNull { it.id == j.optLong("id") && it.account === me && !it.revoked }
                            ?: throw Fail(404, "not_found", "This device is not signed in.")
                        d.revoked = true
                        tokens.values.removeIf { it === d }
                        ok()
                    }
                    "avatar_remove" -> { me.avatar = null; ok().put("user", user(me, base)) }
                    else -> store.sync(action, j, StubStore.Ctx(base, me, dev))
                        ?: throw Fail(404, "unknown_action", "The server does not know this action.")
                }
            }
        }
    }

    private fun login(j: JSONObject, base: String): JSONObject {
        val a = store.accounts[j.optString("email").trim().lowercase()]
        if (a == null || a.password != pw(j.optString("password"))) throw Fail(403, "bad_login", "Wrong e-mail or password.")
        if (!a.verified) throw Fail(403, "unverified", "Confirm your e-mail first.", resend(a.email, "verify"))
        if (a.twofa && j.optString("device_uid") !in a.trusted) {
            val t = "t_" + hex(StubStore.random(16))
            tickets[t] = Ticket(a, now())
            val methods = listOf("totp", "email") + (if (a.phone.isNotEmpty()) listOf("sms") else emptyList()) + "recovery"
            throw Fail(403, "2fa", "Enter your second-step code.", JSONObject().put("ticket", t)
                .put("methods", JSONArray(methods)).put("sent", JSONObject().put("to", "")).put("resend_in", 0))
        }
        return signIn(a, j, base)
    }

    private fun login2fa(j: JSONObject, base: String): JSONObject {
        val t = ticket(j)
        val a = t.account
        val code = j.optString("code").replace(" ", "")
        val good = when (j.optString("method")) {
            "totp" -> (-1..1).any { totp(a.totpSecret, System.currentTimeMillis() / 30_000 + it) == code }
            "recovery" -> a.recoveryCodes.firstOrNull { it == code.replace("-", "").lowercase() }?.let { a.recoveryCodes.remove(it) } ?: false
            "email", "sms", "whatsapp" -> codes["2fa:${a.email}"]?.takeIf { it.code == code && now() - it.sent < CODE_LIFE }
                ?.let { codes.remove("2fa:${a.email}") } != null
            else -> false
        }
        if (!good) {
            if (++t.tries >= 5) tickets.values.remove(t)
            throw Fail(403, "code", "The code is not right.")
        }
        tickets.values.remove(t)
        if (j.optBoolean("trust")) a.trusted.add(j.optString("device_uid"))
        return signIn(a, j, base)
    }

    private fun ticket(j: JSONObject): Ticket =
        tickets[j.optString("ticket")]?.takeIf { now() - it.created < CODE_LIFE / 3 }
            ?: throw Fail(410, "ticket_expired", "This sign-in has expired. Sign in again.")

    /** Registers the request's device for [a] and hands out a token tied to it. */
    private fun signIn(a: Account, j: JSONObject, base: String): JSONObject {
        val uid = j.optString("device_uid")
        val d = devices.firstOrNull { it.account === a && it.uid == uid && uid.isNotEmpty() }
            ?: Device(store.nextId(), a, uid).also { devices.add(it) }
        d.revoked = false
        d.name = j.optString("device_name"); d.platform = j.optString("platform"); d.appVersion = j.optString("app_version")
        d.lastSeen = now()
        val token = hex(StubStore.random(24))
        tokens[token] = d
        return authJson(a, d, base).put("token", token)
    }

    private fun authJson(a: Account, d: Device, base: String) = ok().put("device_id", d.id).put("user", user(a, base))
        .put("workspace", JSONObject().put("id", a.id).put("name", a.name)).put("plan", plan(a))
        .put("server", serverInfo(base)).put("twofa", JSONObject().put("enabled", a.twofa))

    private fun user(a: Account, base: String) = JSONObject().put("id", a.id).put("name", a.name).put("email", a.email)
        .put("role", "owner").put("verified", a.verified).put("phone", a.phone)
        .put("avatar", store.avatarUrl(base, a)).put("avatar_sm", "")

    private fun plan(a: Account) = JSONObject().put("code", "free").put("name", "").put("expires", "").put("trial", false)
        .put("features", JSONObject().apply { a.features.forEach { (k, v) -> put(k, v) } })
        .put("limits", JSONObject().put("storage_gb", a.quota shr 30).put("devices", 0))

    private fun serverInfo(base: String) = JSONObject().put("name", "WelmeLix").put("version", "stand-in").put("url", base)
        .put("support_email", "").put("allow_register", true).put("feed_interval", 120)
        .put("upgrade", JSONObject().put("title", "").put("text", "").put("url", "plans").put("button", ""))
        .put("help", JSONObject().put("docs", "$base/docs"))
        .put("appstats", JSONObject().put("on", !statsOff).put("interval", STATS_INTERVAL))
        .put("sync", JSONObject().put("block_size", blockSize)).put("flags", JSONObject())

    private fun avatarUpload(ex: HttpExchange, base: String, body: ByteArray): JSONObject {
        val me = session(ex).account
        val boundary = Regex("boundary=\"?([^\";]+)").find(ex.requestHeaders.getFirst("Content-Type") ?: "")?.groupValues?.get(1)
            ?: throw Fail(400, "invalid", "Send the picture as multipart/form-data.")
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { p ->
            val head = p.substringBefore("\r\n\r\n", "")
            Regex("name=\"file\"", RegexOption.IGNORE_CASE).containsMatchIn(head)
        } ?: throw Fail(400, "invalid", "The picture is missing.")
        val pic = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (pic.size > 8 shl 20) throw Fail(413, "too_large", "This is larger than the server takes.")
        if ((try { ImageIO.read(ByteArrayInputStream(pic)) } catch (_: Exception) { null }) == null) {
            throw Fail(400, "invalid", "This is not a picture.")
        }
        me.avatar = pic
        me.avatarVersion = store.nextId()
        return ok().put("user", user(me, base))
    }

    // ---------- codes ----------

    private fun sendCode(email: String, purpose: String) {
        val code = "%06d".format(StubStore.RNG.nextInt(1_000_000))
        codes["$purpose:$email"] = Code(code, now())
        lastCodes[email] = code
        println("code email=$email purpose=$purpose code=$code")
    }

    /** Sends a fresh code unless one went out less than a minute ago; CodeSent either way. */
    private fun resend(email: String, purpose: String): JSONObject {
        val wait = codes["$purpose:$email"]?.let { RESEND - (now() - it.sent) } ?: 0L
        if (wait > 0) return codeSent(email, false, wait).put("message", "A code was sent a moment ago. Try again in $wait s.")
        sendCode(email, purpose)
        return codeSent(email, true, RESEND)
    }

    private fun codeSent(email: String, sent: Boolean, resendIn: Long) = ok().put("email", email).put("sent", sent)
        .put("resend_in", resendIn).put("channels", JSONArray().put(JSONObject().put("channel", "email").put("to", mask(email))))

    private fun checkCode(email: String, purpose: String, code: String) {
        val c = codes["$purpose:$email"]
        if (c == null || c.code != code.trim() || now() - c.sent > CODE_LIFE) throw Fail(400, "code", "The code is not right.")
        codes.remove("$purpose:$email")
    }

    private fun mask(email: String) = email.take(1) + "***@" + email.substringAfter('@')

    private fun pw(p: String) = hex(StubStore.sha256("welmelix-stub:$p".toByteArray(Charsets.UTF_8)))

    private fun date(s: Long) = if (s <= 0) "" else SimpleDateFormat("yyyy-MM-dd HH:mm").format(Date(s * 1000))

    companion object {
        const val TOKEN = "X-WelmeLix-Token"
        private const val STATS_INTERVAL = 120
        private const val RESEND = 60L
        private const val CODE_LIFE = 1800L
        private val API = Regex("^(.*)/api\\.php$")
        private val BLOCK = Regex("^.*/sync/block/([0-9a-fA-F]{64})$")
        private val FILE = Regex("^.*/sync/file/(\\d+)$")
        private val AVATAR = Regex("^.*/avatar/(\\d+)$")

        /** RFC 6238 TOTP: HMAC-SHA1 over the 30 s step, 6 digits. */
        private fun totp(key: ByteArray, step: Long): String {
            val mac = Mac.getInstance("HmacSHA1")
            mac.init(SecretKeySpec(key, "HmacSHA1"))
            val h = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array())
            val o = h[h.size - 1].toInt() and 0xf
            val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return "%06d".format(v % 1_000_000)
        }
    }
}

/** Starts the stand-in: `[port (8080)] [data folder]`, prints its URL and blocks. */
fun main(args: Array<String>) {
    val s = StubServer(args.getOrNull(1)?.let { File(it) }).start(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    println(s.url)
    Thread.currentThread().join()
}
