package com.welmelix.app.work

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.CancelledException
import com.welmelix.app.core.Downloader
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import com.welmelix.app.ui.ErrorTexts
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Works through the transfer queue: uploads, downloads (published to Downloads) and
 * offline saves.
 *
 * Runs as a foreground worker with a progress notification. When it is stopped with
 * work left, the interrupted transfer goes back to the queue and the worker asks to be
 * retried.
 */
class TransferWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /**
     * Id 1 is shared with show(), so progress updates replace this notification.
     */
    override suspend fun getForegroundInfo(): ForegroundInfo = Notify.foreground(
        Notify.ID_TRANSFER,
        Notify.progress(
            applicationContext, Notify.CH_TRANSFER,
            applicationContext.getString(R.string.transfers_working), "", 0, 0, "transfers",
        ),
    )

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Signed out: success rather than retry, so the system does not keep rescheduling.
        if (!Session.signedIn) return@withContext Result.success()
        // Transfers left running by an earlier, killed run go back to the queue first, so the
        // pending count below includes them and they are not stranded.
        Transfers.requeueRunning()
        if (Transfers.pending() == 0) return@withContext Result.success()
        try {
            // If the foreground request fails, the work still runs, just without the foreground
            // notification.
            setForeground(getForegroundInfo())
        } catch (e: Exception) {
        }
        var lastName = ""
        var done = 0
        var failed = 0
        var stopped = false
        var openIntent: PendingIntent? = null
        while (true) {
            if (isStopped) {
                stopped = true
                break
            }
            val t = Transfers.take() ?: break
            try {
                val intent = run(ctx, t)
                t.state = "done"
                // Marks the bar full even when progress stopped short of the total.
                t.done = t.bytes
                done++
                lastName = t.name
                // Only the last finished download's intent is kept. It is used only when exactly
                // one transfer succeeded.
                if (intent != null) openIntent = intent
                Transfers.dropTemp(t)
                if (t.kind == "upload") {
                    // Counted on the main thread, where the value is read, so no count is lost.
                    Handler(Looper.getMainLooper()).post { Transfers.uploaded.value = (Transfers.uploaded.value ?: 0) + 1 }
                }
            } catch (e: CancelledException) {
                // Stopped from the outside: requeue rather than report, so the work
                // continues on the next start. Cancelled by the user: an end state.
                if (isStopped && !t.cancelled) {
                    t.state = "queued"
                    // The loop then hits the isStopped check and ends with a retry.
                    stopped = true
                } else {
                    t.state = "cancelled"
                    Transfers.dropTemp(t)
                }
            } catch (e: ApiException) {
                t.error = text(ctx, e)
                if (e.key == "network" && t.tries < 5) {
                    // Network down mid-transfer: requeue it and try again later.
                    t.tries += 1
                    t.state = "queued"
                    // Needed here because the early return skips the changed() at the end of the
                    // loop.
                    Transfers.changed()
                    // This return skips the summary notification. With tries below 5 requeued, a
                    // sixth network failure ends as failed instead.
                    return@withContext Result.retry()
                }
                t.state = "failed"
                failed++
                when {
                    // The session died: the rest of the queue would fail the same way.
                    e.isAuth() -> {
                        Transfers.failQueued(t.error, false)
                        Notify.message(ctx, Notify.ID_PROBLEM, ctx.getString(R.string.transfers_stopped),
                            t.error, "transfers")
                    }
                    // Out of storage: the rest of the queue would hit the same limit,
                    // so fail it and send the user to the account screen.
                    e.isQuota() -> {
                        Transfers.failQueued(t.error, true)
                        Notify.message(ctx, Notify.ID_PROBLEM,
                            ctx.getString(R.string.storage_full), t.error, "account")
                    }
                }
            } catch (e: Exception) {
                t.error = e.message ?: ctx.getString(R.string.error_generic)
                t.state = "failed"
                failed++
            }
            Transfers.changed()
        }
        // A finished batch gets one summary notification; a stopped run is picked up
        // again through the retry instead.
        if (done + failed > 0 && !stopped) {
            val text = if (failed == 0) ctx.resources.getQuantityString(R.plurals.transfers_done, done, done)
            else ctx.getString(R.string.transfers_some_failed, done, failed)
            // Tapping a lone download opens that file; anything else has no single
            // place to send the user, so it falls through to the transfers list.
            Notify.message(
                ctx, Notify.ID_SUMMARY, text,
                if (done == 1 && failed == 0) lastName else ctx.getString(R.string.tap_to_see),
                "transfers", if (done == 1 && failed == 0) openIntent else null,
            )
        }
        // Stopped with work left: ask the system to run the worker again.
        if (stopped) Result.retry() else Result.success()
    }

    private var lastShown = 0L

    private fun show(t: Transfer, phase: String) {
        // Notification updates are throttled to one every 500 ms.
        val now = System.currentTimeMillis()
        // Listeners get every update; only the notification below is throttled. Because lastShown
        // starts at 0, the first update always shows.
        Transfers.progress()
        if (now - lastShown < 500) return
        lastShown = now
        val ctx = applicationContext
        val base = if (t.kind == "upload") {
            if (phase == "hash") ctx.getString(R.string.preparing_name, t.name)
            else ctx.getString(R.string.uploading_name, t.name)
        } else {
            ctx.getString(R.string.downloading_name, t.name)
        }
        // The second line tells how many more transfers are waiting.
        val waiting = Transfers.pending() - 1
        val text = if (waiting > 0) ctx.resources.getQuantityString(R.plurals.more_waiting, waiting, waiting) else ""
        Notify.show(ctx, Notify.ID_TRANSFER, Notify.progress(ctx, Notify.CH_TRANSFER, base, text, t.done, t.bytes, "transfers"))
    }

    /** Runs one transfer; returns an intent that opens a finished download, if there is one. */
    private fun run(ctx: Context, t: Transfer): PendingIntent? {
        // Polled during the transfer, so either a worker stop or a user cancel ends it.
        val cancel = { isStopped || t.cancelled }
        val api = Session.api
        return when (t.kind) {
            "upload" -> {
                val uri = Uri.parse(t.uri)
                val source = UriSource(ctx, uri)
                val size = source.size()
                // A negative size means unknown, and the earlier byte count is kept.
                if (size >= 0) t.bytes = size
                val done = Uploader(api, Session.blockSize).upload(
                    source, t.root, t.parent, t.name,
                    if (t.mtime > 0) t.mtime else System.currentTimeMillis(),
                    t.mode,
                    // The phase lets the notification say "preparing" while hashing.
                    { phase, sent, total ->
                        t.bytes = total
                        // Hashing fills the first 30 % of the bar, sending the other 70 %.
                        t.done = if (phase == "hash") sent * 3 / 10 else total * 3 / 10 + sent * 7 / 10
                        show(t, phase)
                    },
                    cancel,
                    size,
                )
                t.bytes = done.sentBytes
                // A SAF grant is ours to give back.
                if (!t.temp && t.uri.startsWith("content:")) {
                    try {
                        ctx.contentResolver.releasePersistableUriPermission(
                            Uri.parse(t.uri), Intent.FLAG_GRANT_READ_URI_PERMISSION,
                        )
                    } catch (e: Exception) {
                    }
                }
                null
            }
            "offline" -> {
                // An offline entry that is gone counts as cancelled. It ends as "cancelled" unless
                // the worker itself is stopping, in which case it is requeued.
                val dl = Offline.get(t.node) ?: throw CancelledException()
                val file = Offline.file(dl.entry)
                Downloader(api).download(t.node, file, dl.entry.bytes, dl.entry.hash, mapOf("dl" to "1"),
                    { sent, total ->
                        t.done = sent
                        if (total > 0) t.bytes = total
                        show(t, "")
                    }, cancel, Session.blockSize to dl.entry.hash)
                Offline.done(t.node, dl.entry.hash)
                null
            }
            else -> {
                // Download to the cache first; the Downloads entry is created only once
                // the whole file is there.
                val cache = File(File(ctx.cacheDir, "downloads"), "${t.node}/${Offline.safeName(t.name)}")
                Downloader(api).download(
                    t.node, cache, if (t.bytes > 0 || t.hash.isNotEmpty()) t.bytes else -1L, t.hash, mapOf("dl" to "1"),
                    { sent, total ->
                        t.done = sent
                        if (total > 0) t.bytes = total
                        show(t, "")
                    },
                    cancel,
                )
                val uri = publish(ctx, cache, t.name)
                // This removes the per-node cache folder whether or not a uri came back.
                cache.parentFile?.deleteRecursively()
                // Before Android 10 there is no uri, so the summary tap falls back to the
                // transfers list.
                if (uri == null) return null
                val intent = Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, mime(t.name))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The transfer id as request code keeps each download's open intent distinct.
                // FLAG_UPDATE_CURRENT refreshes it when the same id comes again.
                PendingIntent.getActivity(
                    ctx, t.id.toInt(), Intent.createChooser(intent, t.name),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }
        }
    }

    /**
     * Copies a finished download into the public Downloads folder under its real name
     * (collisions named `name (1).ext`, `name (2).ext`, ...). From Android 10 on this goes
     * through MediaStore and returns the new entry; before that the file is copied straight
     * into the folder and no uri is returned.
     */
    private fun publish(ctx: Context, from: File, name: String): Uri? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = android.content.ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime(name))
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                // While pending, the entry stays hidden from other apps until the copy finishes
                // and the update below clears the flag.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            val cr = ctx.contentResolver
            val uri = cr.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), cv)
                ?: throw ApiException("write", ctx.getString(R.string.error_save))
            try {
                cr.openOutputStream(uri)?.use { out ->
                    from.inputStream().use { it.copyTo(out, 64 * 1024) }
                } ?: throw ApiException("write", ctx.getString(R.string.error_save))
                cr.update(uri, android.content.ContentValues().apply {
                    put(MediaStore.Downloads.IS_PENDING, 0)
                }, null, null)
                return uri
            } catch (e: Exception) {
                // A half-written entry would linger in Downloads under its real name.
                cr.delete(uri, null, null)
                // Any other failure becomes a "write" error, so the caller always gets a
                // user-facing message.
                throw if (e is ApiException) e else ApiException("write", ctx.getString(R.string.error_save))
            }
        }
        // Before Android 10: copy straight into the public Downloads folder under a free name.
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        dir.mkdirs()
        var out = File(dir, Offline.safeName(name))
        var n = 1
        // "a.txt" becomes "a (1).txt", then "a (2).txt". With no dot, or only a leading one
        // (".rc"), the number goes at the end: ".rc (1)".
        while (out.exists()) {
            val dot = name.lastIndexOf('.')
            val rest = if (dot > 0) "${name.substring(0, dot)} ($n)${name.substring(dot)}" else "$name ($n)"
            out = File(dir, Offline.safeName(rest)); n += 1
        }
        try {
            from.copyTo(out)
        } catch (e: Exception) {
            throw ApiException("write", ctx.getString(R.string.error_save))
        }
        return null
    }

    companion object {
        /**
         * "Photo.JPG" looks up "jpg". A name without a known extension falls back to
         * application/octet-stream.
         */
        fun mime(name: String): String = name.substringAfterLast('.', "").lowercase()
            .let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"

        /**
         * Order matters: a network error is reported as such before the auth and quota checks.
         */
        fun text(ctx: Context, e: ApiException): String = when {
            e.key == "network" -> ctx.getString(R.string.error_network)
            e.isAuth() -> ctx.getString(R.string.error_auth)
            e.isQuota() -> ctx.getString(R.string.error_quota)
            e.key == "feature" -> ctx.getString(R.string.error_feature)
            e.key == "cancelled" -> ctx.getString(R.string.cancelled)
            else -> ErrorTexts.of(ctx, e)
        }
    }
}
