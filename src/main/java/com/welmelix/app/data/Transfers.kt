package com.welmelix.app.data

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.welmelix.app.work.TransferWorker
import java.io.File
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * One queued upload, download or offline fetch. [kind] is "upload", "download" or "offline";
 * [state] goes queued → running → done, failed or cancelled.
 */
class Transfer(
    val id: Long, val kind: String, val name: String, val uri: String = "",
    val root: String = "", val parent: Long = 0, val node: Long = 0, val hash: String = "",
    val mode: String = "", val mtime: Long = 0, val temp: Boolean = false,
) {
    @Volatile var state = "queued"
    @Volatile var bytes = 0L
    @Volatile var done = 0L
    @Volatile var error = ""
    @Volatile var tries = 0
    @Volatile var cancelled = false
    val finished get() = state == "done" || state == "failed" || state == "cancelled"

    fun toJson(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("name", name)
        .put("uri", uri).put("root", root).put("parent", parent).put("node", node).put("hash", hash)
        .put("mode", mode).put("mtime", mtime).put("temp", temp).put("state", state)
        .put("bytes", bytes).put("done", done).put("error", error).put("tries", tries)

    companion object {
        fun from(j: JSONObject) = Transfer(
            j.optLong("id"), j.optString("kind"), j.optString("name"), j.optString("uri"),
            j.optString("root"), j.optLong("parent"), j.optLong("node"), j.optString("hash"),
            j.optString("mode"), j.optLong("mtime"), j.optBoolean("temp"),
        ).apply {
            state = j.optString("state", "queued"); bytes = j.optLong("bytes"); done = j.optLong("done")
            error = j.optString("error"); tries = j.optInt("tries")
        }
    }
}

/** The persisted transfer queue that [TransferWorker] works through. */
object Transfers {
    private lateinit var app: Context
    private val list = ArrayList<Transfer>()
    private val ids = AtomicLong(System.currentTimeMillis())

    /** The whole queue, published on every change and progress step. */
    val live = MutableLiveData<List<Transfer>>(emptyList())

    /** Bumped each time an upload finishes, so file lists refresh. */
    val uploaded = MutableLiveData(0)

    private fun file() = File(app.filesDir, "transfers.json")

    fun init(context: Context) {
        app = context.applicationContext
        synchronized(list) {
            list.clear()
            try {
                val a = JSONArray(file().readText())
                for (i in 0 until a.length()) list.add(Transfer.from(a.getJSONObject(i)))
            } catch (_: Exception) {
            }
            list.maxOfOrNull { it.id }?.let { if (it >= ids.get()) ids.set(it + 1) }
        }
        live.postValue(snapshot())
        if (pending() > 0) start()
    }

    fun newId(): Long = ids.incrementAndGet()

    fun outbox(): File = File(app.filesDir, "outbox").also { it.mkdirs() }

    fun add(items: List<Transfer>) {
        if (items.isEmpty()) return
        synchronized(list) { list.addAll(items) }
        changed()
        start()
    }

    /** The next queued transfer, now marked running. */
    fun take(): Transfer? = synchronized(list) {
        list.firstOrNull { it.state == "queued" }?.also { it.state = "running" }
    }?.also { changed() }

    /** Queued and running transfers. */
    fun pending(): Int = synchronized(list) { list.count { it.state == "queued" || it.state == "running" } }

    fun requeueRunning() {
        synchronized(list) { list.filter { it.state == "running" }.forEach { it.state = "queued" } }
        changed()
    }

    fun snapshot(): List<Transfer> = synchronized(list) { ArrayList(list) }

    /** Saves the queue and publishes it. */
    fun changed() {
        val json = synchronized(list) { JSONArray().also { a -> list.forEach { a.put(it.toJson()) } } }
        try { file().writeText(json.toString()) } catch (_: Exception) {}
        progress()
    }

    /** Publishes the queue without saving it. */
    fun progress() = live.postValue(snapshot())

    /** Fails every queued transfer with [error]; with [uploadsOnly] the downloads stay queued. */
    fun failQueued(error: String, uploadsOnly: Boolean) {
        synchronized(list) {
            list.filter { it.state == "queued" && (!uploadsOnly || it.kind == "upload") }.forEach {
                it.state = "failed"; it.error = error
            }
        }
        changed()
    }

    /** Deletes the outbox copy of a temp upload. */
    fun dropTemp(t: Transfer) {
        if (!t.temp) return
        Uri.parse(t.uri).path?.let { File(it).parentFile }?.takeIf { it.parentFile == outbox() }?.deleteRecursively()
    }

    fun retry(id: Long) {
        synchronized(list) {
            list.firstOrNull { it.id == id && it.finished }?.apply {
                state = "queued"; error = ""; tries = 0; done = 0; cancelled = false
            }
        }
        changed()
        start()
    }

    /** A queued transfer ends at once; a running one when the worker sees [Transfer.cancelled]. */
    fun cancel(id: Long) {
        synchronized(list) {
            list.firstOrNull { it.id == id && !it.finished }?.apply {
                cancelled = true
                if (state == "queued") { state = "cancelled"; dropTemp(this) }
            }
        }
        changed()
    }

    fun clearFinished() {
        synchronized(list) { list.removeAll { it.finished } }
        changed()
    }

    fun wipe() {
        synchronized(list) { list.forEach { it.cancelled = true }; list.clear() }
        outbox().deleteRecursively()
        changed()
    }

    /** Runs [TransferWorker] after any run already going, so nothing queued is left behind. */
    private fun start() {
        WorkManager.getInstance(app).enqueueUniqueWork(
            "transfers", ExistingWorkPolicy.APPEND_OR_REPLACE, OneTimeWorkRequest.from(TransferWorker::class.java),
        )
    }
}
