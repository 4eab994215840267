package com.welmelix.app.data

import android.content.Context
import com.welmelix.app.core.Entry
import java.io.File
import org.json.JSONObject

/**
 * Offline availability: a pinned item keeps a copy whose hash should match
 * the latest known content. Whenever the live listing shows a different hash,
 * the item is re-fetched as a background transfer. The set of pinned items is
 * persisted so pins survive restarts; cached bytes live under
 * filesDir/offline in app-private storage.
 */
object Offline {
    /**
     * Initialised by init(); every other member assumes it has run.
     */
    private lateinit var app: Context
    private lateinit var index: File
    private val items = LinkedHashMap<Long, OfflineItem>()

    fun init(context: Context) {
        app = context.applicationContext
        index = File(app.filesDir, "offline.json")
        synchronized(items) {
            items.clear()
            try {
                if (index.exists()) {
                    // A missing "items" array is treated as an empty index.
                    val arr = JSONObject(index.readText()).optJSONArray("items") ?: org.json.JSONArray()
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val e = Entry.from(o.getJSONObject("entry"))
                        items[e.id] = OfflineItem(e, o.optString("root"), o.optString("have"))
                    }
                }
            } catch (_: Exception) {
                // An unreadable index is deleted, so pins start empty; cached files under
                // filesDir/offline stay on disk.
                index.delete()
            }
        }
    }

    /**
     * Callers hold the items lock. A failed write is ignored, and memory stays authoritative until
     * the next save.
     */
    private fun save() {
        val arr = org.json.JSONArray()
        for (item in items.values)
            arr.put(JSONObject().put("entry", item.entry.toJson())
                .put("root", item.root).put("have", item.haveHash))
        try { index.writeText(JSONObject().put("items", arr).toString()) } catch (_: Exception) {}
    }

    /**
     * One directory per id, so entries sharing a name never collide.
     */
    fun dir(id: Long): File = File(File(app.filesDir, "offline"), id.toString())
    fun file(e: Entry): File = File(dir(e.id), safeName(e.name))

    fun has(id: Long): Boolean = synchronized(items) { items.containsKey(id) }
    fun get(id: Long): OfflineItem? = synchronized(items) { items[id] }
    fun all(): List<OfflineItem> = synchronized(items) { items.values.toList() }

    /** Pin an item and fetch its current content in the background. */
    fun add(e: Entry, root: String) {
        synchronized(items) {
            // Keep haveHash if re-pinning (the file may already match).
            val haveHash = items[e.id]?.haveHash ?: "-"
            items[e.id] = OfflineItem(e, root, haveHash)
            save()
        }
        // Queued outside the lock; the transfer reports back through done().
        fetch(e)
    }

    /**
     * Reconcile pinned items against the live listing. A changed hash queues
     * a re-fetch; a rename is applied to the local file right away (no
     * transfer needed).
     */
    fun refresh(entries: List<Entry>): Boolean {
        var queued = false
        for (e in entries) {
            if (e.dir) continue
            val pinned = get(e.id) ?: continue
            // Skip when the hash and name are unchanged and the copy is either current or already
            // being fetched. An unready item with no pending transfer falls through and is fetched
            // again.
            if (pinned.entry.hash == e.hash && pinned.entry.name == e.name && (pinned.ready || queued(e.id))) continue
            synchronized(items) {
                if (pinned.entry.name != e.name) {
                    // Rename the cached file to the new name - costs no bytes.
                    val old = file(pinned.entry)
                    // Must run before the entry is replaced, because file() derives the path from
                    // the entry's name.
                    if (old.exists()) old.renameTo(file(e))
                }
                // haveHash is kept, so ready compares the old copy against the new hash.
                items[e.id] = OfflineItem(e, pinned.root, pinned.haveHash)
                save()
            }
            // The return value is true if any fetch was queued during this call.
            if (pinned.haveHash != e.hash && !queued(e.id)) { fetch(e); queued = true }
        }
        return queued
    }

    private fun queued(id: Long): Boolean =
        Transfers.snapshot().any { it.kind == "offline" && it.node == id && !it.finished }

    private fun fetch(e: Entry) =
        Transfers.add(listOf(Transfer(Transfers.newId(), "offline", e.name,
            node = e.id, hash = e.hash).apply { bytes = e.bytes }))

    /**
     * Records the hash of the fetched copy. It does nothing if the item was unpinned meanwhile.
     */
    fun done(id: Long, hash: String) {
        synchronized(items) {
            val item = items[id] ?: return
            items[id] = OfflineItem(item.entry, item.root, hash)
            save()
        }
    }

    fun remove(id: Long) {
        synchronized(items) {
            items.remove(id)
            save()
        }
        dir(id).deleteRecursively()
    }

    /** Bytes occupied by offline copies. */
    fun bytes(): Long = File(app.filesDir, "offline").walkTopDown()
        .filter { it.isFile }.sumOf { it.length() }

    fun wipe() {
        synchronized(items) {
            items.clear()
            index.delete()
        }
        File(app.filesDir, "offline").deleteRecursively()
    }

    /**
     * Path separators, reserved characters and control characters become "_", so "a/b:c" gives
     * "a_b_c". An empty name becomes "file".
     */
    fun safeName(name: String) = name.replace(Regex("[\\\\/:*?\"<>|\u0000-\u001f]"), "_").ifEmpty { "file" }
}
