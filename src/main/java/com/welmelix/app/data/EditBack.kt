/*
 * Downloads an entry into its own folder under the app's files directory and stores a Pending
 * record of the copy's size, modification time and start time in the preferences. It then opens
 * the copy in another app through a FileProvider URI. check later compares each record with the
 * file on disk. It drops records whose file is gone, deletes unchanged copies once they are too
 * old, and asks about the first changed one. The user can upload it through VersionSaver, postpone
 * it by recording its current size and time, or drop the record and its folder.
 */
package com.welmelix.app.data

import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.welmelix.app.R
import com.welmelix.app.core.Entry
import com.welmelix.app.core.FileSource
import com.welmelix.app.core.VersionSaver
import com.welmelix.app.ui.FileActions
import com.welmelix.app.ui.Ui
import com.welmelix.app.work.TransferWorker
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Opens downloaded files in an external editor and offers to upload them again once the local
 * copy has changed. Pending edits are stored in the preferences under [KEY].
 */
object EditBack {
    /** Unchanged copies older than this are discarded. */
    private const val MAX_AGE_MS = 72L * 60 * 60 * 1000
    /**
     * Holds a JSON array of Pending objects; all and keep are the only code that reads or writes
     * it.
     */
    private const val KEY = "edit_back"

    class Pending(
        val id: Long,
        val name: String,
        val hash: String,
        val path: String,
        val length: Long,
        val mtime: Long,
        val started: Long,
    ) {
        fun toJson() = JSONObject()
            .put("id", id).put("name", name).put("hash", hash).put("path", path)
            .put("length", length).put("mtime", mtime).put("started", started)

        companion object {
            // Missing fields become 0 or an empty string, so a record without a path never matches
            // an existing file and check discards it.
            fun from(o: JSONObject) = Pending(
                o.optLong("id"), o.optString("name"), o.optString("hash"), o.optString("path"),
                o.optLong("length"), o.optLong("mtime"), o.optLong("started"),
            )
        }
    }

    /**
     * If the stored string cannot be parsed, the result is an empty list, and the next keep
     * overwrites the stored value.
     */
    private fun all(): MutableList<Pending> = try {
        val a = JSONArray(Session.prefs().getString(KEY, "[]"))
        (0 until a.length()).map { Pending.from(a.getJSONObject(it)) }.toMutableList()
    } catch (e: Exception) {
        mutableListOf()
    }

    private fun keep(list: List<Pending>) {
        val a = JSONArray()
        list.forEach { a.put(it.toJson()) }
        // apply writes to disk in the background, but later calls to all in this process already
        // see the new string.
        Session.prefs().edit().putString(KEY, a.toString()).apply()
    }

    /** Where downloads for editing live. */
    fun dir(activity: AppCompatActivity): File = File(activity.filesDir, "edit")

    /** Download the file, open it and remember about it. */
    fun start(activity: AppCompatActivity, e: Entry) {
        FileActions.fetch(activity, e) { src ->
            try {
                // Giving each entry a folder named by its id keeps files with the same name apart,
                // and lets cleanup delete the whole folder.
                val out = File(File(dir(activity), e.id.toString()), Offline.safeName(e.name))
                // Emptying the folder first removes any copy left from an earlier start of the
                // same entry.
                out.parentFile?.apply { deleteRecursively(); mkdirs() }
                src.copyTo(out, overwrite = true)

                // Any earlier record for this id is replaced. Length and lastModified are read
                // after the copy, so the baseline matches the file the editor receives.
                keep(all().filter { it.id != e.id } + Pending(
                    e.id, e.name, e.hash, out.path, out.length(), out.lastModified(), System.currentTimeMillis(),
                ))
                val uri = FileProvider.getUriForFile(
                    activity, "${activity.packageName}.files", out,
                )
                val type = TransferWorker.mime(e.name)
                // Prefer EDIT; fall back to VIEW when no app handles it.
                val edit = Intent(Intent.ACTION_EDIT).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // resolveActivity returns null when no installed app handles ACTION_EDIT for this
                // MIME type.
                val chosen = if (edit.resolveActivity(activity.packageManager) != null) edit else view
                activity.startActivity(Intent.createChooser(chosen, activity.getString(R.string.edit_with))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(activity, R.string.no_app_for_file, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Looks for a locally changed copy and asks whether to upload it. Missing copies are
     * forgotten, and unchanged copies older than [MAX_AGE_MS] are deleted.
     */
    fun check(activity: AppCompatActivity) {
        // This stops a second dialog from opening while one is still shown, for example when check
        // runs again.
        if (asking || !Session.signedIn) return
        val list = all()
        if (list.isEmpty()) return
        val now = System.currentTimeMillis()

        val kept = ArrayList<Pending>()
        var due: Pending? = null
        for (p in list) {
            val f = File(p.path)
            // A vanished copy is skipped without being added to kept, so its record is removed.
            if (!f.exists()) continue
            // Example: recorded length 1200 and mtime 1000, and after saving the file is 1350
            // bytes, so changed is true even if the mtime is unchanged.
            val changed = f.length() != p.length || f.lastModified() != p.mtime
            // Changed copies are always kept; unchanged ones only until they expire.
            if (changed || now - p.started <= MAX_AGE_MS) kept += p else { f.parentFile?.deleteRecursively(); continue }
            // Only the first changed record in stored order is offered; the others wait for a
            // later check.
            if (due == null && changed) due = p
        }
        // The preferences are rewritten only when at least one record was pruned.
        if (kept.size != list.size) keep(kept)
        val p = due ?: return
        asking = true
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.edit_back_title)
            .setMessage(activity.getString(R.string.edit_back_text, p.name))
            .setPositiveButton(R.string.edit_back_upload) { _, _ -> upload(activity, p) }
            .setNeutralButton(R.string.edit_back_later) { _, _ ->
                // Remember the version seen, otherwise the same change keeps coming back.
                val f = File(p.path)
                // The record keeps its original started time, and replace reloads the list so that
                // only this id is overwritten.
                replace(Pending(p.id, p.name, p.hash, p.path, f.length(), f.lastModified(), p.started))
            }
            .setNegativeButton(R.string.edit_back_drop) { _, _ -> drop(p) }
            .setOnDismissListener { asking = false }
            .setCancelable(false)
            .show()
    }

    /**
     * Set before the dialog is shown and cleared by the dismiss listener, which runs after any
     * button is pressed.
     */
    @Volatile private var asking = false

    private fun replace(p: Pending) = keep(all().filter { it.id != p.id } + p)

    private fun drop(p: Pending) {
        keep(all().filter { it.id != p.id })
        // Deletes the entry's whole id folder, not just the file inside it.
        File(p.path).parentFile?.deleteRecursively()
    }

    private fun upload(activity: AppCompatActivity, p: Pending) {
        val f = File(p.path)
        Toast.makeText(activity, activity.getString(R.string.edit_back_uploading, p.name), Toast.LENGTH_SHORT).show()
        // place looks up where the entry now sits, and save writes the local file as a new version
        // from the hash recorded when the file was opened.
        Ui.io(activity, activity, { VersionSaver.place(Session.api, p.id).let {
            VersionSaver.save(Session.api, Session.blockSize, FileSource(f), it.root.root, it.entry.parent, it.entry.name, p.hash, f.lastModified())
        } }, { Ui.fail(activity, it) }) { res ->
            // Track this one, not the one we opened: the server may have handed back a new id.
            replace(Pending(res.entry.id, res.entry.name, res.entry.hash, p.path, f.length(), f.lastModified(), System.currentTimeMillis()))
            // replace filtered by the new id, so when the id differs, the record under the old id
            // is still present and is removed here.
            if (res.entry.id != p.id) keep(all().filter { it.id != p.id })
            // Adds one to the shared upload counter, treating an unset value as 0.
            Transfers.uploaded.postValue((Transfers.uploaded.value ?: 0) + 1)
            // keptBoth selects the conflict message, which names both the opened file and the name
            // the server returned.
            val msg = if (res.keptBoth) activity.getString(R.string.editor_conflict_text, p.name, res.entry.name)
                      else activity.getString(R.string.edit_back_done, res.entry.name)
            MaterialAlertDialogBuilder(activity).setTitle(R.string.edit_back_title).setMessage(msg)
                .setPositiveButton(R.string.close, null).show()
        }
    }
}
