package com.welmelix.app.work

import android.Manifest
import android.app.NotificationManager
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.BaseColumns
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.CancelledException
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.CameraDb
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Camera backup: photos (and videos, when chosen) added to the device since
 * [Session.cameraSince] go to the "Camera Uploads" folder of the personal root, each once —
 * [CameraDb] remembers what was sent. Runs periodically under the user's Wi-Fi and charging
 * choices, and only while the plan has camera_upload.
 */
class CameraUploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    /** One item of the device's media library. */
    private class Media(val key: String, val uri: Uri, val name: String, val size: Long, val mtime: Long)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        // Signed out or switched off: success, so the system does not keep rescheduling.
        if (!Session.signedIn || !Session.cameraOn) return@withContext Result.success()
        // The plan check, as the Photos screen makes it: without the feature nothing is read or sent.
        if (!Session.has("camera_upload")) {
            Session.cameraLast = ctx.getString(R.string.camera_not_in_plan)
            return@withContext Result.success()
        }
        if (!canRead(ctx)) {
            Session.cameraLast = ctx.getString(R.string.camera_no_permission)
            return@withContext Result.success()
        }
        // The periodic and the one-off run share the library; only one goes through it at a time.
        if (!running.compareAndSet(false, true)) return@withContext Result.success()
        try {
            backup(ctx)
        } finally {
            running.set(false)
        }
    }

    private fun backup(ctx: Context): Result {
        val todo = media(ctx).filter { !CameraDb.has(ctx, it.key) }
        if (todo.isEmpty()) {
            Session.cameraLast = ctx.getString(R.string.camera_nothing_new)
            return Result.success()
        }
        val api = Session.api
        var sent = 0
        var result = Result.success()
        try {
            // An existing folder of that name comes back as it is.
            val folder = api.mkdir(HOME, 0, FOLDER).id
            val up = Uploader(api, Session.blockSize)
            for ((i, m) in todo.withIndex()) {
                if (isStopped) break
                Notify.show(ctx, Notify.ID_CAMERA, Notify.progress(
                    ctx, Notify.CH_CAMERA, ctx.getString(R.string.camera_working),
                    ctx.getString(R.string.camera_progress, i + 1, todo.size), i.toLong(), todo.size.toLong(), "photos",
                ))
                val done = try {
                    up.upload(UriSource(ctx, m.uri), HOME, folder, m.name, m.mtime,
                        cancelled = { isStopped }, sizeHint = m.size)
                } catch (e: ApiException) {
                    // Gone or unreadable since the query: skip it, the rest may still go.
                    if (e.key == "read") continue
                    throw e
                }
                CameraDb.add(ctx, m.key, done.entry.id)
                sent++
                Session.cameraCount = Session.cameraCount + 1
                Transfers.uploaded.postValue((Transfers.uploaded.value ?: 0) + 1)
            }
            Session.cameraLast = ctx.resources.getQuantityString(R.plurals.camera_sent, sent, sent)
        } catch (e: CancelledException) {
            // Stopped from outside; the next run picks up what is left.
        } catch (e: ApiException) {
            Session.cameraLast = ctx.getString(R.string.camera_stopped, TransferWorker.text(ctx, e))
            // Only a lost network is worth an early retry; the periodic run covers the rest.
            if (e.key == "network") result = Result.retry()
        }
        ctx.getSystemService(NotificationManager::class.java)?.cancel(Notify.ID_CAMERA)
        if (sent > 0 && Session.notifyOn) {
            Notify.message(ctx, Notify.ID_CAMERA,
                ctx.resources.getQuantityString(R.plurals.camera_sent, sent, sent), "", "photos")
        }
        return result
    }

    /** Photos, and videos when chosen, added since [Session.cameraSince], oldest first. */
    private fun media(ctx: Context): List<Media> {
        val out = ArrayList<Media>()
        query(ctx, "image", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, out)
        if (Session.cameraVideos) query(ctx, "video", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, out)
        out.sortBy { it.mtime }
        return out
    }

    private fun query(ctx: Context, kind: String, base: Uri, out: MutableList<Media>) {
        val cols = arrayOf(
            BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            // The capture time column is "datetaken" in both the image and the video table.
            MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED,
        )
        // DATE_ADDED is in seconds, as cameraSince is.
        ctx.contentResolver.query(
            base, cols, "${MediaStore.MediaColumns.DATE_ADDED} >= ?", arrayOf(Session.cameraSince.toString()),
            "${MediaStore.MediaColumns.DATE_ADDED} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val name = c.getString(1) ?: continue
                // The capture time (ms), else the file's own time (s).
                val taken = c.getLong(3)
                out.add(Media(
                    "$kind:$id", ContentUris.withAppendedId(base, id), name,
                    if (c.isNull(2)) -1L else c.getLong(2),
                    if (taken > 0) taken else c.getLong(4) * 1000,
                ))
            }
        }
    }

    companion object {
        private const val PERIODIC = "camera"
        private const val HOME = "p"
        private const val FOLDER = "Camera Uploads"
        private val running = AtomicBoolean(false)

        /** The runtime permissions reading the media library needs. */
        fun permissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= 33) arrayOf(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
            else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

        fun canRead(ctx: Context): Boolean = permissions().all {
            ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED
        }

        /** Wi-Fi only means an unmetered network; charging only when chosen. */
        private fun constraints(): Constraints = Constraints.Builder()
            .setRequiredNetworkType(if (Session.cameraWifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(Session.cameraCharging)
            .build()

        /** Schedules the periodic run with the current choices, or cancels it when backup is off. */
        fun schedule(ctx: Context) {
            val wm = WorkManager.getInstance(ctx)
            if (!Session.cameraOn) {
                wm.cancelUniqueWork(PERIODIC)
                return
            }
            val req = PeriodicWorkRequest.Builder(CameraUploadWorker::class.java, 1, TimeUnit.HOURS)
                .setConstraints(constraints())
                .build()
            // UPDATE takes changed constraints without pushing the next run back.
            wm.enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.UPDATE, req)
        }

        /** One run as soon as the constraints allow; a pending one is kept. */
        fun runNow(ctx: Context) {
            val req = OneTimeWorkRequest.Builder(CameraUploadWorker::class.java)
                .setConstraints(constraints())
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork("$PERIODIC-now", ExistingWorkPolicy.KEEP, req)
        }
    }
}
