// Stand-in for the WelmeLix file server (state and sync actions), used by tests and the start command.
package com.welmelix.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Accounts, the file tree, blocks, versions, trash, links, shares and file requests, kept in
 * memory (blocks under [dataDir] when given). Callers hold the lock on this object.
 */
class StubStore(val dataDir: File?, val blockSize: Int) {

    /** A refused request: HTTP [status], error [key], and extra top-level keys. */
    class Fail(val status: Int, val key: String, message: String, val extra: JSONObject? = null) : Exception(message)

    class Account(val id: Long, val email: String, var name: String, var password: String) {
        var verified = false
        /** The plan's features: unpaid, so only mobile_app. Test code may grant others here. */
        val features: MutableMap<String, Boolean> = linkedMapOf(
            "mobile_app" to true, "version_history" to false, "team_space" to false,
            "camera_upload" to false, "share_links" to false, "link_password" to false,
            "link_expiry" to false, "shared_folders" to false, "file_requests" to false,
        )
        /** Bytes; 0 = unlimited. */
        var quota = 0L
        /** Raw TOTP key (RFC 6238, HMAC-SHA1, 30 s, 6 digits); [twofa] turns the second step on. */
        var totpSecret: ByteArray = random(20)
        var twofa = false
        val recoveryCodes: MutableList<String> = MutableList(8) { hex(random(4)) }
        var phone = ""
        val trusted = HashSet<String>()
        val starred = HashSet<Long>()
        var avatar: ByteArray? = null
        var avatarVersion = 0L
        /** Delta sequence of this account's tree. */
        var seq = 0L
        /** Nodes moved into another account's tree: id → rev of the move. */
        val tombs = HashMap<Long, Long>()
        val feed = ArrayList<FeedItem>()
    }

    class Device(val id: Long, val account: Account, val uid: String) {
        var name = ""; var platform = ""; var appVersion = ""; var lastSeen = 0L; var revoked = false
    }

    class Version(
        val id: Long, val blocks: List<String>, val bytes: Long, val hash: String,
        val mtime: Long, val created: Long, val by: String, val device: String,
    )

    class Node(val id: Long, var owner: Account, var parent: Long, var name: String, val dir: Boolean) {
        val versions = ArrayList<Version>()
        var rev = 0L; var modified = 0L
        var deletedAt = 0L; var deletedBy = ""; var trashedWith = 0L; var purged = false
        val live get() = deletedAt == 0L && !purged
        val current get() = versions.lastOrNull()
    }

    class Link(val id: Long, val code: String, val owner: Account, val node: Node, val password: String,
               val expires: Long, val allowDownload: Boolean, val maxDownloads: Long, val created: Long) {
        var views = 0L; var downloads = 0L; var disabled = false
    }

    class Share(val id: Long, val folder: Node, val owner: Account, val email: String, var role: String) {
        var member: Account? = null
    }

    class Request(val id: Long, val code: String, val owner: Account, val folder: Node, val title: String,
                  val message: String, val expires: Long, val created: Long) {
        var maxMb = 0L; var files = 0L; var bytes = 0L; var disabled = false
    }

    class FeedItem(val id: Long, val type: String, val title: String, val body: String, val url: String, val ts: Long)

    /** A root as one account sees it: [top] is the internal id of its virtual top folder. */
    class View(val id: String, val owner: Account, val top: Long, val role: String, val share: Share?) {
        val canWrite get() = role == "owner" || role == "editor"
    }

    /** Who is asking, and the base URL they used. */
    class Ctx(val base: String, val me: Account, val device: Device?)

    val accounts = LinkedHashMap<String, Account>()
    val nodes = LinkedHashMap<Long, Node>()
    val links = LinkedHashMap<Long, Link>()
    val shares = LinkedHashMap<Long, Share>()
    val requests = LinkedHashMap<Long, Request>()
    private val blocks = HashMap<String, ByteArray>()
    private val blockDir = dataDir?.let { File(it, "blocks").apply { mkdirs() } }
    private val signKey = random(32)
    /** The last id handed out; every later id, feed items' too, is higher. */
    var ids = 0L
        private set

    fun nextId() = ++ids

    fun newAccount(email: String): Account = Account(nextId(), email, "", "").also { accounts[email] = it }

    // ---------- blocks and content ----------

    fun hasBlock(h: String) = if (blockDir == null) blocks.containsKey(h) else File(blockDir, h).isFile

    fun putBlock(h: String, b: ByteArray) {
        if (blockDir == null) blocks[h] = b else File(blockDir, h).takeIf { !it.isFile }?.writeBytes(b)
    }

    private fun block(h: String): ByteArray = if (blockDir == null) blocks.getValue(h) else File(blockDir, h).readBytes()

    private fun blockLen(h: String): Long = if (blockDir == null) blocks.getValue(h).size.toLong() else File(blockDir, h).length()

    fun content(v: Version): ByteArray {
        val out = ByteArrayOutputStream()
        for (h in v.blocks) out.write(block(h))
        return out.toByteArray()
    }

    // ---------- views and lookups ----------

    fun views(me: Account): List<View> = listOf(View("p", me, 0, "owner", null)) +
        shares.values.filter { it.member === me && it.folder.live }
            .map { View("s${it.id}", it.folder.owner, it.folder.id, it.role, it) }

    private fun viewOf(me: Account, id: String) = views(me).firstOrNull { it.id == id } ?: throw notFound()

    /** True when [n] lies below internal folder [top] (0 = the whole tree). */
    fun isBelow(n: Node, top: Long): Boolean {
        if (top == 0L) return true
        var p = n.parent
        while (p != 0L) {
            if (p == top) return true
            p = nodes[p]?.parent ?: return false
        }
        return false
    }

    fun viewFor(me: Account, n: Node): View? =
        views(me).firstOrNull { n.owner === it.owner && n.id != it.top && isBelow(n, it.top) }

    private fun node(c: Ctx, id: Long, live: Boolean = true): Pair<Node, View> {
        val n = nodes[id]?.takeIf { !it.purged && (!live || it.live) } ?: throw notFound()
        return n to (viewFor(c.me, n) ?: throw notFound())
    }

    /** The internal id of folder [parent] (0 = top) inside [v]. */
    private fun folder(v: View, parent: Long): Long {
        if (parent == 0L || parent == v.top) return v.top
        val n = nodes[parent]
        if (n == null || !n.live || !n.dir || n.owner !== v.owner || !isBelow(n, v.top)) throw notFound()
        return n.id
    }

    private fun children(owner: Account, pid: Long) = nodes.values.filter { it.owner === owner && it.parent == pid && it.live }

    private fun childNamed(owner: Account, pid: Long, name: String) = children(owner, pid).firstOrNull { it.name == name }

    /** [n] and everything below it, trashed ones included. */
    private fun subtree(n: Node) = listOf(n) + nodes.values.filter { it.owner === n.owner && it !== n && isBelow(it, n.id) }

    private fun freeName(owner: Account, pid: Long, name: String): String {
        if (childNamed(owner, pid, name) == null) return name
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var i = 1
        while (childNamed(owner, pid, "$stem ($i)$ext") != null) i++
        return "$stem ($i)$ext"
    }

    private fun bump(n: Node) { n.rev = ++n.owner.seq; n.modified = now() }

    private fun newNode(owner: Account, pid: Long, name: String, dir: Boolean) =
        Node(nextId(), owner, pid, name, dir).also { nodes[it.id] = it }

    private fun used(owner: Account) = nodes.values.filter { it.owner === owner && it.live }.sumOf { it.current?.bytes ?: 0L }

    /** The node at [path] ("/a/b.txt") in [owner]'s own tree. */
    fun find(owner: Account, path: String): Node? {
        var pid = 0L
        var n: Node? = null
        for (part in path.split('/').filter { it.isNotEmpty() }) {
            n = childNamed(owner, pid, part) ?: return null
            pid = n.id
        }
        return n
    }

    fun notify(a: Account, title: String, body: String, url: String) {
        a.feed.add(FeedItem(nextId(), "notification", title, body, url, now()))
    }

    /** A newly verified account picks up folders shared with its e-mail before it existed. */
    fun joined(a: Account) {
        for (s in shares.values) if (s.member == null && s.email == a.email) {
            s.member = a
            notify(a, "A folder was shared with you", "${s.owner.name} shared \"${s.folder.name}\" with you.", "#shared")
        }
    }

    fun avatarUrl(base: String, a: Account) = if (a.avatar == null) "" else "$base/avatar/${a.id}?v=${a.avatarVersion}"

    fun sign(id: Long, exp: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signKey, "HmacSHA256"))
        return hex(mac.doFinal("$id.$exp".toByteArray()))
    }

    // ---------- JSON ----------

    fun rootJson(v: View, base: String) = JSONObject().put("root", v.id)
        .put("type", if (v.share == null) "personal" else "shared")
        .put("name", v.share?.folder?.name ?: "My files")
        .put("space", if (v.share == null) used(v.owner) else 0L).put("top", 0)
        .put("role", v.role).put("owner", v.owner.name).put("locked", false)
        .put("owner_avatar", avatarUrl(base, v.owner))

    private fun rootsJson(c: Ctx) = JSONArray().apply { views(c.me).forEach { put(rootJson(it, c.base)) } }

    private fun entry(n: Node, v: View, me: Account): JSONObject {
        val cur = n.current
        val names = ArrayList<String>()
        var p: Node? = n
        while (p != null && p.id != v.top) { names.add(p.name); p = nodes[p.parent] }
        return JSONObject().put("id", n.id).put("parent", if (n.parent == v.top) 0L else n.parent)
            .put("name", n.name).put("dir", n.dir).put("bytes", cur?.bytes ?: 0L)
            .put("hash", if (n.dir) "" else cur?.hash ?: "").put("mtime", cur?.mtime ?: 0L)
            .put("rev", n.rev).put("modified", n.modified).put("star", n.id in me.starred)
            .put("link", links.values.any { it.node === n }).put("shared", shares.values.any { it.folder === n })
            .put("root", v.id).put("path", "/" + names.reversed().joinToString("/"))
            .put("deleted_at", n.deletedAt).put("deleted_by", n.deletedBy)
    }

    private fun entries(list: List<Pair<Node, View>>, me: Account) =
        JSONArray().apply { list.forEach { put(entry(it.first, it.second, me)) } }

    /** Live nodes the caller can see, with the view each is seen through. */
    private fun visible(me: Account) = nodes.values.filter { it.live }.mapNotNull { n -> viewFor(me, n)?.let { n to it } }

    private fun linkJson(l: Link, base: String): JSONObject {
        val state = when {
            l.disabled -> "disabled"
            l.expires in 1 until now() -> "expired"
            l.maxDownloads > 0 && l.downloads >= l.maxDownloads -> "limit"
            else -> ""
        }
        return JSONObject().put("id", l.id).put("code", l.code).put("url", "$base/s/${l.code}")
            .put("node", l.node.id).put("password", l.password.isNotEmpty()).put("expires", l.expires)
            .put("allow_download", l.allowDownload).put("max_downloads", l.maxDownloads)
            .put("views", l.views).put("downloads", l.downloads).put("disabled", l.disabled)
            .put("state", state).put("created", l.created).put("name", l.node.name)
            .put("dir", l.node.dir).put("gone", !l.node.live)
    }

    private fun requestJson(r: Request, base: String): JSONObject {
        val state = when {
            r.disabled -> "disabled"
            r.expires in 1 until now() -> "expired"
            !r.folder.live -> "gone"
            r.maxMb > 0 && r.bytes >= r.maxMb shl 20 -> "full"
            else -> ""
        }
        return JSONObject().put("id", r.id).put("code", r.code).put("url", "$base/r/${r.code}")
            .put("node", r.folder.id).put("folder", r.folder.name).put("title", r.title)
            .put("message", r.message).put("expires", r.expires).put("max_mb", r.maxMb)
            .put("files", r.files).put("bytes", r.bytes).put("disabled", r.disabled)
            .put("state", state).put("created", r.created)
    }

    private fun members(folder: Node, c: Ctx): JSONObject {
        val list = JSONArray()
        for (s in shares.values) if (s.folder === folder) {
            val m = s.member
            list.put(JSONObject().put("id", s.id).put("name", m?.name ?: "").put("email", s.email)
                .put("avatar", m?.let { avatarUrl(c.base, it) } ?: "").put("role", s.role).put("pending", m == null))
        }
        return ok().put("owner", folder.owner === c.me).put("members", list)
    }

    // ---------- checks ----------

    private fun writable(v: View) {
        if (!v.canWrite) throw Fail(403, "read_only", "You can only view this folder.")
    }

    private fun checkName(name: String) {
        if (name.isEmpty() || name.contains('/') || name == "." || name == "..") {
            throw Fail(400, "name", "This name cannot be used.")
        }
    }

    private fun need(me: Account, feature: String, message: String) {
        if (me.features[feature] != true) throw Fail(403, "feature", message, JSONObject().put("feature", feature))
    }

    private fun ownFolder(c: Ctx, j: JSONObject, vararg keys: String): Node {
        val id = keys.map { j.optLong(it) }.firstOrNull { it > 0 } ?: 0L
        val (n, v) = node(c, id)
        if (!n.dir) throw Fail(400, "invalid", "Choose a folder.")
        writable(v)
        return n
    }

    // ---------- actions ----------

    /** One sync action for a signed-in caller, or null when [action] is not one of them. */
    fun sync(action: String, j: JSONObject, c: Ctx): JSONObject? = when (action) {
        "sync_me" -> {
            need(c.me, "mobile_app", "The mobile app is not in your plan.")
            val used = used(c.me)
            ok().put("block_size", blockSize).put("max_block_bytes", blockSize).put("used", used)
                .put("quota", c.me.quota).put("my_used", used).put("over_quota", c.me.quota in 1 until used)
                .put("max_file_bytes", 0).put("version_days", DAYS).put("trash_days", DAYS)
                .put("features", JSONObject().apply { c.me.features.forEach { (k, f) -> put(k, f) } })
                .put("roots", rootsJson(c))
        }
        "sync_roots" -> ok().put("roots", rootsJson(c))
        "sync_list" -> {
            val v = viewOf(c.me, j.optString("root"))
            val pid = folder(v, j.optLong("parent"))
            val crumbs = ArrayList<JSONObject>()
            var p = pid
            while (p != v.top && p != 0L) {
                val n = nodes.getValue(p)
                crumbs.add(0, JSONObject().put("id", n.id).put("name", n.name)); p = n.parent
            }
            val kids = children(v.owner, pid).sortedWith(compareBy({ !it.dir }, { it.name.lowercase() }))
            ok().put("root", rootJson(v, c.base)).put("parent", j.optLong("parent")).put("crumbs", JSONArray(crumbs))
                .put("cursor", v.owner.seq.toString()).put("entries", entries(kids.map { it to v }, c.me))
        }
        "sync_info" -> node(c, j.optLong("id")).let { (n, v) -> ok().put("root", rootJson(v, c.base)).put("entry", entry(n, v, c.me)) }
        "sync_mkdir" -> {
            val v = viewOf(c.me, j.optString("root")); writable(v)
            val pid = folder(v, j.optLong("parent"))
            val name = j.optString("name").trim(); checkName(name)
            val old = childNamed(v.owner, pid, name)
            if (old != null && !old.dir) throw Fail(409, "exists", "A file with this name already exists.")
            val n = old ?: newNode(v.owner, pid, name, true).also { bump(it) }
            ok().put("entry", entry(n, v, c.me))
        }
        "sync_commit" -> commit(j, c)
        "sync_blocks" -> {
            val (n, _) = node(c, j.optLong("id"))
            val ver = (if (j.optLong("version") > 0) n.versions.firstOrNull { it.id == j.optLong("version") } else n.current)
                ?: throw notFound()
            ok().put("id", n.id).put("version", ver.id).put("bytes", ver.bytes).put("hash", ver.hash)
                .put("block_size", blockSize).put("blocks", JSONArray(ver.blocks))
        }
        "sync_move" -> move(j, c)
        "sync_copy" -> copy(j, c)
        "sync_delete" -> {
            if (j.has("ids")) {
                val arr = j.optJSONArray("ids") ?: JSONArray()
                var count = 0
                for (i in 0 until arr.length()) {
                    val n = nodes[arr.optLong(i)]?.takeIf { it.live } ?: continue
                    val v = viewFor(c.me, n) ?: continue
                    if (v.canWrite) { trash(n, c.me); count++ }
                }
                ok().put("deleted", count)
            } else {
                val (n, v) = node(c, j.optLong("id")); writable(v)
                val base = if (j.has("base")) j.optString("base") else null
                if (!n.dir && base != null && base != n.current?.hash && base != n.rev.toString()) {
                    ok().put("conflict", true).put("deleted", 0)
                } else { trash(n, c.me); ok().put("deleted", 1) }
            }
        }
        "sync_trash" -> ok().put("entries", entries(trashed(c, j.optString("root")), c.me))
        "sync_restore" -> {
            val (n, v) = node(c, j.optLong("id"), live = false); writable(v)
            if (!n.live) {
                val with = n.trashedWith
                val back = subtree(n).filter { it.deletedAt > 0 && it.trashedWith == with }
                val parent = nodes[n.parent]
                if (n.parent != v.top && (parent == null || !parent.live)) n.parent = v.top
                n.name = freeName(n.owner, n.parent, n.name)
                for (x in back) { x.deletedAt = 0; x.deletedBy = ""; x.trashedWith = 0; bump(x) }
            }
            ok().put("entry", entry(n, v, c.me))
        }
        "sync_purge" -> {
            val (n, v) = node(c, j.optLong("id"), live = false); writable(v)
            if (n.live) throw Fail(400, "invalid", "Move it to the trash first.")
            purge(n)
            ok()
        }
        "sync_empty_trash" -> {
            val list = trashed(c, j.optString("root")).filter { it.second.canWrite }
            list.forEach { purge(it.first) }
            ok().put("purged", list.size)
        }
        "sync_versions" -> {
            val (n, _) = node(c, j.optLong("id"))
            if (n.dir) throw Fail(400, "invalid", "Folders have no versions.")
            val list = JSONArray()
            for (ver in n.versions.reversed()) list.put(JSONObject().put("id", ver.id).put("bytes", ver.bytes)
                .put("hash", ver.hash).put("mtime", ver.mtime).put("created", ver.created).put("by", ver.by)
                .put("device", ver.device).put("current", ver === n.current))
            ok().put("versions", list).put("days", DAYS).put("history", c.me.features["version_history"] == true)
        }
        "sync_restore_version" -> {
            val (n, v) = node(c, j.optLong("id")); writable(v)
            val old = n.versions.firstOrNull { it.id == j.optLong("version") } ?: throw notFound()
            if (old !== n.current) {
                n.versions.add(Version(nextId(), old.blocks, old.bytes, old.hash, old.mtime, now(), c.me.name, c.device?.name ?: ""))
                bump(n)
            }
            ok().put("entry", entry(n, v, c.me))
        }
        "sync_search" -> {
            val q = j.optString("q").trim().lowercase()
            ok().put("entries", entries(if (q.isEmpty()) emptyList() else visible(c.me).filter { it.first.name.lowercase().contains(q) }.take(200), c.me))
        }
        "sync_starred" -> ok().put("entries", entries(visible(c.me).filter { it.first.id in c.me.starred }, c.me))
        "sync_recent" -> ok().put("entries", entries(visible(c.me).filter { !it.first.dir }
            .sortedByDescending { it.first.modified }.take(100), c.me))
        "sync_shared_by_me" -> ok().put("entries", entries(visible(c.me).filter { (n, _) ->
            n.owner === c.me && (links.values.any { it.node === n } || shares.values.any { it.folder === n }) }, c.me))
        "sync_star" -> {
            val (n, _) = node(c, j.optLong("id"))
            if (j.optBoolean("star")) c.me.starred.add(n.id) else c.me.starred.remove(n.id)
            ok().put("star", n.id in c.me.starred)
        }
        "sync_file_url" -> {
            val (n, _) = node(c, j.optLong("id"))
            if (n.dir) throw notFound()
            val exp = now() + 60L * j.optInt("minutes", 60).coerceIn(1, 7 * 24 * 60)
            val dl = if (j.optInt("dl") == 1 || j.optBoolean("dl")) "&dl=1" else ""
            ok().put("url", "${c.base}/sync/file/${n.id}?exp=$exp&sig=${sign(n.id, exp)}$dl")
        }
        "sync_delta" -> delta(j, c)
        "sync_poll" -> {
            val cursors = j.optJSONObject("cursors") ?: JSONObject()
            val vs = views(c.me)
            ok().put("changed", JSONArray(vs.filter { cursors.has(it.id) && cursors.optString(it.id) != it.owner.seq.toString() }.map { it.id }))
                .put("roots", JSONArray(vs.map { it.id }))
        }
        "sync_link_create" -> {
            val (n, _) = node(c, j.optLong("id"))
            need(c.me, "share_links", "Public links are not in your plan.")
            val password = j.optString("password")
            if (password.isNotEmpty()) need(c.me, "link_password", "Link passwords are not in your plan.")
            if (j.optLong("expires") > 0) need(c.me, "link_expiry", "Link expiry is not in your plan.")
            val l = Link(nextId(), code(), c.me, n, password, j.optLong("expires"), j.optBoolean("allow_download", true),
                j.optLong("max_downloads"), now())
            links[l.id] = l; bump(n)
            ok().put("link", linkJson(l, c.base))
        }
        "sync_links" -> {
            val id = j.optLong("id")
            val list = if (id > 0) { val (n, _) = node(c, id, live = false); links.values.filter { it.node === n } }
                else links.values.filter { it.owner === c.me }
            ok().put("links", JSONArray().apply { list.forEach { put(linkJson(it, c.base)) } })
        }
        "sync_link_update" -> {
            val l = links[j.optLong("link")]?.takeIf { it.owner === c.me } ?: throw notFound()
            if (j.has("disabled")) l.disabled = j.optBoolean("disabled")
            ok().put("link", linkJson(l, c.base))
        }
        "sync_link_delete" -> {
            val l = links[j.optLong("link")]?.takeIf { it.owner === c.me } ?: throw notFound()
            links.remove(l.id); if (l.node.live) bump(l.node)
            ok()
        }
        "sync_share_list" -> {
            val n = nodes[j.optLong("id")]?.takeIf { it.live } ?: throw notFound()
            if (viewFor(c.me, n) == null && views(c.me).none { it.top == n.id }) throw notFound()
            members(n, c)
        }
        "sync_share_add" -> {
            val n = nodes[j.optLong("id")]?.takeIf { it.live && it.dir && it.owner === c.me } ?: throw notFound()
            need(c.me, "shared_folders", "Shared folders are not in your plan.")
            val email = j.optString("email").trim().lowercase()
            val role = j.optString("role")
            if (!EMAIL.matches(email) || email == c.me.email) throw Fail(400, "email", "Enter another person's e-mail address.")
            if (role != "editor" && role != "viewer") throw Fail(400, "invalid", "Choose editor or viewer.")
            val old = shares.values.firstOrNull { it.folder === n && it.email == email }
            if (old != null) old.role = role else {
                val s = Share(nextId(), n, c.me, email, role)
                shares[s.id] = s
                accounts[email]?.takeIf { it.verified }?.let { m ->
                    s.member = m
                    notify(m, "A folder was shared with you", "${c.me.name} shared \"${n.name}\" with you.", "#shared")
                }
                bump(n)
            }
            members(n, c)
        }
        "sync_share_remove" -> {
            val n = nodes[j.optLong("id")]?.takeIf { it.owner === c.me } ?: throw notFound()
            shares[j.optLong("share")]?.takeIf { it.folder === n } ?: throw notFound()
            shares.remove(j.optLong("share")); bump(n)
            members(n, c)
        }
        "sync_share_leave" -> {
            val v = viewOf(c.me, j.optString("root"))
            val s = v.share ?: throw Fail(400, "invalid", "You cannot leave your own files.")
            shares.remove(s.id); bump(s.folder)
            ok().put("roots", rootsJson(c))
        }
        "sync_request_create" -> {
            val n = ownFolder(c, j, "id", "folder", "node")
            need(c.me, "file_requests", "File requests are not in your plan.")
            val r = Request(nextId(), code(), c.me, n, j.optString("title").trim().ifEmpty { n.name },
                j.optString("message"), j.optLong("expires"), now())
            requests[r.id] = r
            ok().put("request", requestJson(r, c.base))
        }
        "sync_requests" -> ok().put("requests", JSONArray().apply {
            requests.values.filter { it.owner === c.me }.forEach { put(requestJson(it, c.base)) } })
        "sync_request_update" -> {
            val r = requests[j.optLong("request")]?.takeIf { it.owner === c.me } ?: throw notFound()
            if (j.has("disabled")) r.disabled = j.optBoolean("disabled")
            ok().put("request", requestJson(r, c.base))
        }
        "sync_request_delete" -> {
            requests[j.optLong("request")]?.takeIf { it.owner === c.me } ?: throw notFound()
            requests.remove(j.optLong("request"))
            ok()
        }
        "sync_photos" -> photos(j, c)
        else -> null
    }

    private fun commit(j: JSONObject, c: Ctx): JSONObject {
        val v = viewOf(c.me, j.optString("root")); writable(v)
        val pid = folder(v, j.optLong("parent"))
        var name = j.optString("name"); checkName(name)
        val bytes = j.optLong("bytes")
        val arr = j.optJSONArray("blocks") ?: JSONArray()
        val hashes = (0 until arr.length()).map { arr.optString(it).lowercase() }
        if (hashes.any { !HASH.matches(it) }) throw Fail(400, "invalid", "A block hash is not valid.")
        val rename = j.optString("mode") == "rename"
        var existing = childNamed(v.owner, pid, name)
        if (existing != null && existing.dir && !rename) throw Fail(409, "exists", "A folder with this name already exists.")
        if (j.has("base") && existing != null && !existing.dir && existing.current?.hash != j.optString("base")) {
            return ok().put("conflict", true)
        }
        val missing = hashes.distinct().filter { !hasBlock(it) }
        if (missing.isNotEmpty()) return ok().put("need", JSONArray(missing))
        if (hashes.sumOf { blockLen(it) } != bytes) throw Fail(400, "invalid", "The blocks do not add up to the file size.")
        val hash = contentHash(hashes)
        val before = if (existing != null && !rename) existing.current?.bytes ?: 0L else 0L
        if (v.owner.quota > 0 && used(v.owner) - before + bytes > v.owner.quota) {
            throw Fail(403, "limit", "Your storage is full.", JSONObject().put("limit_key", "storage_gb"))
        }
        if (rename && existing != null) { name = freeName(v.owner, pid, name); existing = null }
        val ver = Version(nextId(), hashes, bytes, hash, j.optLong("mtime"), now(), c.me.name, c.device?.name ?: "")
        if (existing != null) {
            if (existing.current?.hash == hash) return ok().put("entry", entry(existing, v, c.me)).put("created", false).put("changed", false)
            existing.versions.add(ver); bump(existing)
            return ok().put("entry", entry(existing, v, c.me)).put("created", false).put("changed", true)
        }
        val n = newNode(v.owner, pid, name, false)
        n.versions.add(ver); bump(n)
        return ok().put("entry", entry(n, v, c.me)).put("created", true).put("changed", true)
    }

    private fun move(j: JSONObject, c: Ctx): JSONObject {
        val (n, v) = node(c, j.optLong("id")); writable(v)
        if (!j.has("root")) {
            val name = j.optString("name").trim(); checkName(name)
            if (name != n.name) {
                if (childNamed(n.owner, n.parent, name) != null) throw Fail(409, "exists", "Something with this name is already there.")
                n.name = name
                subtree(n).forEach { bump(it) }
            }
            return ok().put("entry", entry(n, v, c.me))
        }
        val tv = viewOf(c.me, j.optString("root")); writable(tv)
        val pid = folder(tv, j.optLong("parent"))
        if (tv.owner === n.owner && pid == n.parent) return ok().put("entry", entry(n, tv, c.me))
        if (n.dir && tv.owner === n.owner && pid != 0L && (pid == n.id || isBelow(nodes.getValue(pid), n.id))) {
            throw Fail(400, "invalid", "A folder cannot go inside itself.")
        }
        var name = n.name
        if (childNamed(tv.owner, pid, name) != null) {
            if (!j.optBoolean("auto")) throw Fail(409, "exists", "Something with this name is already there.")
            name = freeName(tv.owner, pid, name)
        }
        val all = subtree(n)
        for (x in all) if (x.owner !== tv.owner) {
            x.owner.tombs[x.id] = ++x.owner.seq
            x.owner = tv.owner
            tv.owner.tombs.remove(x.id)
        }
        n.parent = pid; n.name = name
        all.forEach { bump(it) }
        return ok().put("entry", entry(n, tv, c.me))
    }

    private fun copy(j: JSONObject, c: Ctx): JSONObject {
        val (n, _) = node(c, j.optLong("id"))
        val tv = viewOf(c.me, j.optString("root")); writable(tv)
        val pid = folder(tv, j.optLong("parent"))
        val from = subtree(n).filter { it.live }.map { it.id }.toSet()
        fun dup(src: Node, into: Long, name: String): Node {
            val kids = children(src.owner, src.id).filter { it.id in from }
            val d = newNode(tv.owner, into, name, src.dir)
            src.current?.let { d.versions.add(Version(nextId(), it.blocks, it.bytes, it.hash, it.mtime, now(), c.me.name, c.device?.name ?: "")) }
            bump(d)
            kids.forEach { dup(it, d.id, it.name) }
            return d
        }
        val top = dup(n, pid, freeName(tv.owner, pid, n.name))
        return ok().put("entry", entry(top, tv, c.me))
    }

    private fun trash(n: Node, me: Account) {
        for (x in subtree(n)) if (x.live) {
            x.deletedAt = now(); x.deletedBy = me.name; x.trashedWith = n.id; bump(x)
        }
    }

    private fun purge(n: Node) {
        for (x in subtree(n)) if (!x.purged) { x.purged = true; bump(x) }
    }

    private fun trashed(c: Ctx, root: String): List<Pair<Node, View>> {
        val vs = if (root.isEmpty()) views(c.me) else listOf(viewOf(c.me, root))
        return nodes.values.filter { !it.purged && it.deletedAt > 0 && it.trashedWith == it.id }
            .mapNotNull { n -> vs.firstOrNull { n.owner === it.owner && n.id != it.top && isBelow(n, it.top) }?.let { n to it } }
            .sortedByDescending { it.first.deletedAt }
    }

    private fun delta(j: JSONObject, c: Ctx): JSONObject {
        val v = viewOf(c.me, j.optString("root"))
        val limit = j.optInt("limit", 2000).coerceIn(1, 10000)
        val cursor = j.optString("cursor")
        val seq = v.owner.seq
        val since = cursor.toLongOrNull()
        val reset = cursor.isNotEmpty() && (since == null || since < 0 || since > seq)
        val from = if (cursor.isEmpty() || reset) -1L else since!!
        val items = ArrayList<Pair<Long, JSONObject>>()
        for (n in nodes.values) if (n.owner === v.owner && n.rev > from && n.id != v.top) {
            if (n.live && isBelow(n, v.top)) items.add(n.rev to entry(n, v, c.me))
            else if (from >= 0) items.add(n.rev to gone(n.id, n.rev))
        }
        if (from >= 0) for ((id, rev) in v.owner.tombs) if (rev > from) items.add(rev to gone(id, rev))
        items.sortBy { it.first }
        val page = items.take(limit)
        val more = items.size > limit
        return ok().put("root", v.id).put("role", v.role).put("entries", JSONArray(page.map { it.second }))
            .put("cursor", (if (more) page.last().first else seq).toString()).put("has_more", more).put("reset", reset)
    }

    private fun gone(id: Long, rev: Long) = JSONObject().put("id", id).put("deleted", true).put("rev", rev)

    private fun photos(j: JSONObject, c: Ctx): JSONObject {
        val limit = j.optInt("limit", 200).coerceIn(1, 1000)
        val before = j.optString("before").split(':').mapNotNull { it.toLongOrNull() }
        fun taken(n: Node) = n.current?.mtime?.takeIf { it > 0 } ?: (n.modified * 1000)
        val all = visible(c.me).filter { (n, _) -> !n.dir && ext(n.name).let { it in PICTURES || it in VIDEOS } }
            .sortedWith(compareByDescending<Pair<Node, View>> { taken(it.first) }.thenByDescending { it.first.id })
            .filter { (n, _) -> before.size != 2 || taken(n) < before[0] || (taken(n) == before[0] && n.id < before[1]) }
        val page = all.take(limit)
        val takenJ = JSONObject(); val kinds = JSONObject()
        for ((n, _) in page) {
            takenJ.put(n.id.toString(), taken(n))
            kinds.put(n.id.toString(), if (ext(n.name) in VIDEOS) "video" else "image")
        }
        return ok().put("entries", entries(page, c.me)).put("taken", takenJ).put("kinds", kinds)
            .put("cursor", page.lastOrNull()?.let { "${taken(it.first)}:${it.first.id}" } ?: "")
            .put("has_more", all.size > limit)
    }

    private fun code(): String {
        val abc = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return (1..10).map { abc[RNG.nextInt(abc.length)] }.joinToString("")
    }

    companion object {
        const val DAYS = 30
        val RNG = SecureRandom()
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val HASH = Regex("^[0-9a-f]{64}$")
        val PICTURES = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif", "avif")
        private val VIDEOS = setOf("mp4", "m4v", "webm", "mov", "3gp", "mkv", "ogv")

        fun ok(): JSONObject = JSONObject().put("ok", true)
        fun now() = System.currentTimeMillis() / 1000
        fun notFound() = Fail(404, "not_found", "This file does not exist any more.")
        fun random(n: Int) = ByteArray(n).also { RNG.nextBytes(it) }
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
        fun ext(name: String) = name.lastIndexOf('.').let { if (it <= 0) "" else name.substring(it + 1).lowercase() }
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)

        /** SHA-256 over the blocks' raw digests, in order (contract §5.1). */
        fun contentHash(hashes: List<String>): String {
            val md = MessageDigest.getInstance("SHA-256")
            for (h in hashes) md.update(ByteArray(32) { h.substring(it * 2, it * 2 + 2).toInt(16).toByte() })
            return hex(md.digest())
        }
    }
}
