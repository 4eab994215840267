/*
 * Turns a listed file or folder entry into user actions: opening it in an in-app screen or another
 * app, downloading it, sending a copy, managing its share links, the people a folder is shared
 * with, file requests, and showing its details and versions. Opening and sending both go through
 * fetch, which reuses an offline copy or a per-hash cache directory before it downloads with a
 * cancellable progress dialog. Server calls go through Ui.io with a work block, a failure callback
 * and a success callback, and the sheets are filled from the success callback. After each change,
 * the changed callback runs and the affected list is reloaded, so sheets always show the server's
 * latest answer rather than a local edit.
 */
package com.welmelix.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.welmelix.app.R
import com.welmelix.app.core.CancelledException
import com.welmelix.app.core.Downloader
import com.welmelix.app.core.Entry
import com.welmelix.app.core.FileRequest
import com.welmelix.app.core.Link
import com.welmelix.app.core.Members
import com.welmelix.app.core.Root
import com.welmelix.app.data.EditBack
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import com.welmelix.app.work.TransferWorker
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout

import java.io.File

import org.json.JSONObject

/**
 * File actions shared by the screens that list files: open, download, share and inspect.
 */
object FileActions {

    /** Opens a file in the matching in-app viewer or editor; other formats are fetched and
     * handed to another app. */
    fun tap(activity: AppCompatActivity, e: Entry, siblings: List<Entry> = listOf(e)) {
        // The order of the checks matters. PDFs go to the PDF viewer first. Text up to the editor's
        // MAX_BYTES (2 × 1024 × 1024, 2 MiB) goes to the editor, and larger text falls through to the
        // preview branch because "text" is also in that set.
        if (e.kind == "pdf") {
            activity.startActivity(PdfActivity.intent(activity, e))
        } else if (e.kind == "text" && e.bytes <= EditorActivity.MAX_BYTES) {
            activity.startActivity(EditorActivity.intent(activity, e))
        } else if (e.kind in setOf("image", "video", "audio", "text")) {
            // Only image, video, audio and text entries that are too large for the editor reach
            // this branch; they get the caller's sibling list, which defaults to the entry alone.
            activity.startActivity(PreviewActivity.intent(activity, e, siblings))
        } else if (e.ext == "docx") {
            // A docx file, whose kind is none of the preview kinds, is previewed with only itself
            // as its list, whatever siblings were passed.
            activity.startActivity(PreviewActivity.intent(activity, e, listOf(e)))
        } else if (e.kind == "doc") {
            // Documents other than docx go through EditBack.start instead of a local copy.
            EditBack.start(activity, e)
        } else {
            // Any other kind falls back to downloading the file, or reusing a local copy, and
            // offering it to another app.
            open(activity, e)
        }
    }

    /** PDFs and small text files open in the in-app editors; everything else goes through
     * EditBack. */
    fun edit(activity: AppCompatActivity, e: Entry) {
        // Unlike tap, nothing here goes to the preview screen: images, media, large text and
        // documents all go through EditBack.
        if (e.kind == "pdf") {
            activity.startActivity(PdfActivity.intent(activity, e))
        } else if (e.kind == "text" && e.bytes <= EditorActivity.MAX_BYTES) {
            activity.startActivity(EditorActivity.intent(activity, e))
        } else {
            EditBack.start(activity, e)
        }
    }

    fun open(activity: AppCompatActivity, e: Entry) {
        // Once fetch has a local file, it is shown with an ACTION_VIEW chooser, and the MIME type
        // comes from the entry's name.
        fetch(activity, e) { view(activity, it, e.name) }
    }

    /**
     * The local copy of a file to work with: the offline copy if one is saved, the open cache if a
     * previous open already fetched it and nothing changed, otherwise a download.
     */
    fun fetch(activity: AppCompatActivity, e: Entry, done: (File) -> Unit) {
        // An offline copy counts only when it is marked ready and its file is still on disk; a
        // missing file falls through to the cache or a download.
        val saved = Offline.get(e.id)
        if (saved != null && saved.ready && Offline.file(saved.entry).exists()) {
            done(Offline.file(saved.entry)); return
        }
        // The open cache stores one copy per file, keyed by content hash: re-opening an unchanged
        // file is instant, and a changed file lands in a new directory instead of mixing with stale
        // bytes that still have the same size.
        val dir = File(File(activity.cacheDir, "open"), "${e.id}_${e.hash.take(10)}")
        // The file keeps its own name, made safe by Offline.safeName, so the receiving app sees a
        // sensible name and extension.
        val out = File(dir, Offline.safeName(e.name))
        // A cached file is reused only when its length equals the entry's size; a partly written
        // file from an interrupted download fails this check and is downloaded again.
        if (out.exists() && out.length() == e.bytes) { done(out); return }
        // Read by the downloader through the cancelled lambda, so pressing Cancel stops the
        // transfer between progress steps rather than right away.
        var cancelled = false
        val progress = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null)
        val bar = progress.findViewById<LinearProgressIndicator>(R.id.progressBar)
        val percent = progress.findViewById<TextView>(R.id.progressText)
        // Until the first progress report arrives, the dialog shows only the total size.
        percent.text = Ui.size(activity, e.bytes)
        // Not cancelable by back or an outside tap, so Cancel is the only way to stop, and it
        // always sets the flag.
        val dialog = MaterialAlertDialogBuilder(activity)
            .setTitle(activity.getString(R.string.opening_name, e.name))
            .setView(progress)
            .setNegativeButton(R.string.cancel) { _, _ -> cancelled = true }
            .setCancelable(false)
            .show()
        // The time of the last UI update, used to limit progress redraws to one every 150 ms or
        // so.
        var shown = 0L
        Ui.io(activity, activity, {
            // Keyed by content hash, so an older copy of the same file is garbage.
            File(activity.cacheDir, "open").listFiles()?.forEach {
                // The prefix includes the underscore, so for id 4 the folder "42_…" is not
                // touched; only other hashes of the same id are deleted, and the current dir is
                // kept.
                if (it.name.startsWith("${e.id}_") && it != dir) it.deleteRecursively()
            }
            // The download writes straight into the final cache file; the size check above treats
            // a short file as unfinished.
            Downloader(Session.api).download(
                e.id, out, e.bytes, e.hash,
                progress = { received, total ->
                    val now = System.currentTimeMillis()
                    if (now - shown > 150) {
                        shown = now
                        activity.runOnUiThread {
                            // A total of zero or less means the size is unknown, so the bar turns
                            // indeterminate instead of dividing by zero.
                            bar.isIndeterminate = total <= 0
                            // Progress is in thousandths: 512 KiB received of 2048 KiB gives 512 ×
                            // 1000 / 2048 = 250.
                            bar.progress = if (total > 0) (received * 1000 / total).toInt() else 0
                            percent.text = activity.getString(
                                R.string.of_total, Ui.size(activity, received),
                                Ui.size(activity, total.coerceAtLeast(0))
                            )
                        }
                    }
                },
                cancelled = { cancelled }
            )
        }, {
            // The dialog is dismissed on failure too, so a failed download never leaves it stuck
            // on screen.
            dialog.dismiss()
            // Cancelling is not something to report back.
            if (it !is CancelledException) Ui.toast(activity, it)
        }) { dialog.dismiss(); done(out) }
    }

    /** Opens the file in another app through the FileProvider. */
    fun view(activity: AppCompatActivity, file: File, name: String) {
        try {
            // The authority must match the FileProvider declared in the manifest; a file outside
            // its configured paths makes getUriForFile throw, which the generic catch turns into a
            // toast.
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, TransferWorker.mime(name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The read grant on the intent lets the chosen app open the content URI without
            // storage permission.
            activity.startActivity(Intent.createChooser(view, activity.getString(R.string.open_with)))
        } catch (e: ActivityNotFoundException) {
            // Shown when no installed app can take the file's type.
            Toast.makeText(activity, R.string.no_app_for_file, Toast.LENGTH_LONG).show()
        } catch (_: Exception) {
            Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Fetches the file and hands it to another app with ACTION_SEND.
     */
    fun sendCopy(activity: AppCompatActivity, e: Entry) {
        // Reuses the same offline, cache or download path as opening, so a file opened earlier is
        // sent without a second download.
        fetch(activity, e) { file ->
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", file)
            // The MIME type is derived from the entry's name, not read from the file's content.
            val send = Intent(Intent.ACTION_SEND)
                .setType(TransferWorker.mime(e.name))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(
                Intent.createChooser(send, activity.getString(R.string.send_copy))
            )
        }
    }

    /**
     * Queues background downloads of the selected entries and offers a snackbar link to the
     * transfers list.
     */
    fun download(activity: AppCompatActivity, entries: List<Entry>, anchor: View) {
        // Below Android 10 writing downloads needs the storage permission.
        if (Build.VERSION.SDK_INT < 29 && ContextCompat.checkSelfPermission(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 41; the downloads are not queued, so after granting, the user has to
            // start the download again.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 41
            )
            Toast.makeText(activity, R.string.download_needs_storage, Toast.LENGTH_LONG).show(); return
        }
        // Asked before queuing so that transfer progress notifications can be shown on Android 13
        // and later.
        askNotifications(activity)
        // Folders are dropped; only files become transfers, each with a fresh id, its node id and
        // content hash.
        Transfers.add(entries.filter { !it.dir }.map {
            // The size is set after construction because the constructor call passes no byte
            // count.
            Transfer(
                Transfers.newId(), "download", it.name, node = it.id, hash = it.hash
            ).apply { this.bytes = it.bytes }
        })
        val msg = activity.getString(R.string.download_started)
        Ui.snack(anchor, msg, R.string.view) {
            // Opens the transfers list.
            activity.startActivity(
                Intent(activity, ListActivity::class.java).putExtra("what", "transfers")
            )
        }
    }

    /** Asks for the notification permission on Android 13+ if it isn't granted. */
    fun askNotifications(activity: AppCompatActivity) {
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(
                activity, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 42; the result is not waited for, and the download goes ahead either
            // way.
            ActivityCompat.requestPermissions(
                activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 42
            )
        }
    }

    /** The share sheet: the entry's links, creating new ones, and for folders sharing with people
     * and file requests. */
    fun share(activity: AppCompatActivity, e: Entry, root: Root?, changed: () -> Unit = {}) {
        // The header uses the same tile or thumbnail as the file list.
        val sheet = Ui.Sheet(
            activity, activity.getString(R.string.share_name, e.name),
            activity.getString(R.string.share_sheet_sub),
            icon = { tile, icon -> Ui.tile(tile, icon, e) }
        )
        // Without the share_links feature, the button leads to the upgrade screen instead of the
        // create dialog.
        sheet.button(activity.getString(R.string.link_create)) {
            if (!Session.has("share_links")) Ui.upgrade(activity, "share_links")
            else linkCreate(activity, e.id) { created ->
                changed(); loadLinks(sheet, activity, e, root, changed)
                // One link created: the QR shows it immediately and it lands on the clipboard.
                Ui.copy(activity, created.url)
                // The QR dialog opens over the sheet, titled with the entry's name.
                qr(activity, created.url, e.name)
            }
        }
        // Shown first so that the busy state is visible while the links load.
        sheet.show()
        loadLinks(sheet, activity, e, root, changed)
    }

    /**
     * Rebuilds the whole share sheet from the server's list; called again after every link change,
     * so it must clear what it added earlier.
     */
    private fun loadLinks(
        sheet: Ui.Sheet, activity: AppCompatActivity, e: Entry, root: Root?, changed: () -> Unit
    ) {
        sheet.busy(true)
        // On failure, the error text replaces the list in the sheet's note.
        Ui.io(activity, activity, { Session.api.links(e.id) }, {
            sheet.busy(false); sheet.note(Ui.text(activity, it))
        }) { all ->
            sheet.busy(false)
            // Clears earlier rows so that reloads don't duplicate links or sections.
            sheet.clear()
            // Links that are gone are not listed.
            val links = all.filter { !it.gone }
            if (links.isEmpty()) sheet.note(activity.getString(R.string.links_none))
            else {
                sheet.note(null)
                sheet.section(activity.getString(R.string.links_section))
            }
            for (l in links) {
                // The row shows the URL without its scheme; the trailing copy icon copies the full
                // URL, and a tap opens the link's own menu.
                sheet.line(
                    R.drawable.ic_link,
                    l.url.substringAfter("://"),
                    linkInfo(activity, l),
                    R.drawable.ic_copy, activity.getString(R.string.link_copy),
                    more = { Ui.copy(activity, l.url) },
                    click = {
                        linkMenu(activity, l) {
                            changed(); loadLinks(sheet, activity, e, root, changed)
                        }
                    }
                )
            }
            // Folders the user can manage, outside shared roots, also offer sharing with people
            // and file requests.
            if (e.dir && root != null && root.canManage && root.type != "shared") {
                sheet.section(activity.getString(R.string.share_more))
                // The badge is empty when the feature is available, and the action then opens the
                // people sheet instead of the upgrade.
                val peopleBadge = if (!Session.has("shared_folders"))
                    activity.getString(R.string.badge_upgrade) else ""
                sheet.action(
                    R.drawable.ic_people, activity.getString(R.string.people_action),
                    badge = peopleBadge,
                    run = {
                        if (Session.has("shared_folders"))
                            people(activity, e.id, e.name, changed)
                        else Ui.upgrade(activity, "shared_folders")
                    }
                )
                // The same gating applies to file requests: a badge and an upgrade when the
                // feature is missing.
                val requestBadge = if (!Session.has("file_requests"))
                    activity.getString(R.string.badge_upgrade) else ""
                sheet.action(
                    R.drawable.ic_request, activity.getString(R.string.request_action),
                    badge = requestBadge,
                    run = {
                        if (Session.has("file_requests"))
                            requestCreate(activity, e) { changed() }
                        else Ui.upgrade(activity, "file_requests")
                    }
                )
            }
        }
    }

    /**
     * Builds a link's one-line summary, joined with " · ", in a fixed order: state, password,
     * expiry, view-only and the view count.
     */
    fun linkInfo(activity: AppCompatActivity, l: Link): String {
        val parts = ArrayList<String>()
        // Other states, including active, add nothing.
        when (l.state) {
            "expired" -> parts.add(activity.getString(R.string.link_expired))
            "limit" -> parts.add(activity.getString(R.string.link_limit))
            "disabled" -> parts.add(activity.getString(R.string.link_off))
        }
        if (l.password) parts.add(activity.getString(R.string.link_has_password))
        // Expiry is stored in seconds and converted to milliseconds for formatting; 0 or less
        // means the link never expires.
        parts.add(
            if (l.expires > 0) activity.getString(
                R.string.link_until, Ui.day(activity, l.expires * 1000)
            ) else activity.getString(R.string.link_no_expiry)
        )
        if (!l.allowDownload) parts.add(activity.getString(R.string.link_view_only))
        // The view count is passed both as the plural selector and as the format argument,
        // truncated to Int.
        parts.add(
            activity.resources.getQuantityString(
                R.plurals.link_views, l.views.toInt(), l.views.toInt()
            )
        )
        return parts.joinToString(" · ")
    }

    /**
     * Opens a per-link action sheet; changed runs after a successful toggle or delete so the
     * caller can reload its list.
     */
    fun linkMenu(activity: AppCompatActivity, l: Link, changed: () -> Unit) {
        // The header is the scheme-less URL with the same summary as the link row.
        val sheet = Ui.Sheet(activity, l.url.substringAfter("://"), linkInfo(activity, l)) { _, i ->
            i.setImageResource(R.drawable.ic_link)
            i.imageTintList = ColorStateList.valueOf(
                ContextCompat.getColor(activity, R.color.brand)
            )
        }
        sheet.action(R.drawable.ic_copy, R.string.link_copy) { Ui.copy(activity, l.url) }
        sheet.action(R.drawable.ic_qr, R.string.link_qr) { qr(activity, l.url, l.name) }
        sheet.action(R.drawable.ic_share, R.string.link_share) { Ui.shareText(activity, l.url) }
        sheet.action(R.drawable.ic_external, R.string.link_open) { Ui.openUrl(activity, l.url) }
        // The label follows the current state, and the request sends the opposite of l.disabled,
        // so one action both enables and disables.
        sheet.action(
            R.drawable.ic_lock,
            if (l.disabled) R.string.link_enable else R.string.link_disable
        ) {
            Ui.io(activity, activity, {
                Session.api.linkUpdate(l.id, JSONObject().put("disabled", !l.disabled))
            }, { Ui.fail(activity, it) }) { changed() }
        }
        // Deletion needs a confirmation first, and changed runs only after the server accepts it.
        sheet.action(R.drawable.ic_delete, R.string.link_delete, danger = true) {
            Ui.confirm(
                activity, activity.getString(R.string.link_delete),
                activity.getString(R.string.link_delete_sure), R.string.delete
            ) {
                Ui.io(activity, activity, { Session.api.linkDelete(l.id) }, {
                    Ui.fail(activity, it)
                }) { changed() }
            }
        }
        sheet.show()
    }

    /**
     * Shows the new-link dialog and calls done with the created link; features the account lacks
     * are shown but locked.
     */
    private fun linkCreate(
        activity: AppCompatActivity, id: Long, done: (Link) -> Unit
    ) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_link, null)
        val password = view.findViewById<EditText>(R.id.linkPassword)
        val passwordLayout = view.findViewById<TextInputLayout>(R.id.linkPasswordLayout)
        val expiryChips = view.findViewById<ChipGroup>(R.id.linkExpiry)
        val allowDownload = view.findViewById<MaterialSwitch>(R.id.linkAllowDownload)
        val upgrade = view.findViewById<TextView>(R.id.linkUpgrade)

        val canPassword = Session.has("link_password")
        val canExpiry = Session.has("link_expiry")

        // Expiry in days, 0 meaning never; without the expiry feature only "never" is enabled.
        val days = intArrayOf(0, 1, 7, 30)
        val labels = activity.resources.getStringArray(R.array.link_expiry)
        // One chip per entry in days; labels must have at least as many items as days, in the same
        // order.
        for (i in days.indices) {
            val chip = Chip(activity).apply {
                text = labels[i]; isCheckable = true; this.id = View.generateViewId()
                tag = days[i]                     // the value, not read back from the label text
                // "Never" starts checked, so a link without the expiry feature still has a valid
                // choice.
                isChecked = days[i] == 0
                isEnabled = canExpiry || days[i] == 0
            }
            expiryChips.addView(chip)
        }

        // Without the link_password feature, the password field stays visible but disabled.
        passwordLayout.isEnabled = canPassword
        if (!canPassword || !canExpiry) {
            // Names the locked features and leads to the upgrade.
            val missing = arrayOf(
                if (!canPassword) Ui.featureName(activity, "link_password") else null,
                if (!canExpiry) Ui.featureName(activity, "link_expiry") else null,
            ).filterNotNull()
            // With both features missing, the hint names both, joined with " + ".
            upgrade.text = activity.getString(
                R.string.link_upgrade_hint, missing.joinToString(" + "))
            upgrade.visibility = View.VISIBLE
            upgrade.setOnClickListener {
                // When both are missing, the upgrade opens for the password feature first.
                Ui.upgrade(activity, if (!canPassword) "link_password" else "link_expiry")
            }
        }

        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.link_create)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.create) { _, _ ->
                val checked = expiryChips.findViewById<Chip>(expiryChips.checkedChipId)
                // If no chip is checked, or the tag is not an Int, the link never expires.
                val daysChosen = (checked?.tag as? Int) ?: 0
                // Expiry is an absolute time in seconds; 7 days adds 7 × 86400 = 604800 seconds to
                // the current time.
                val expires = if (daysChosen == 0) 0L
                    else System.currentTimeMillis() / 1000 + daysChosen * 86400L
                // The password is sent only when the feature is available; otherwise an empty
                // string is sent, even if text was typed.
                val pw = if (canPassword) password.text.toString() else ""
                val dl = allowDownload.isChecked
                Ui.io(activity, activity, {
                    Session.api.linkCreate(id, pw, expires, dl)
                }, { Ui.fail(activity, it) }) { done(it) }
            }
            .show()
    }

    /** Shows a QR code for [url], with copy and share buttons. */
    fun qr(activity: AppCompatActivity, url: String, name: String) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_qr, null)
        // The same URL is both drawn as a QR code and shown as text beneath it.
        view.findViewById<QrView>(R.id.qrCode).text = url
        view.findViewById<TextView>(R.id.qrUrl).text = url
        // An empty name falls back to the generic QR title.
        MaterialAlertDialogBuilder(activity)
            .setTitle(name.ifEmpty { activity.getString(R.string.link_qr) })
            .setView(view)
            .setPositiveButton(R.string.link_copy) { _, _ -> Ui.copy(activity, url) }
            .setNeutralButton(R.string.link_share) { _, _ -> Ui.shareText(activity, url) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * The people a folder is shared with: listing them, inviting by e-mail and, for the owner,
     * removing them.
     */
    fun people(
        activity: AppCompatActivity, id: Long, name: String, changed: () -> Unit = {}
    ) {
        // The sheet's button is the invite action; showMembers hides it for non-owners after
        // loading.
        val sheet = Ui.Sheet(
            activity, activity.getString(R.string.people_of, name),
            activity.getString(R.string.people_sub)
        ) { _, icon -> icon.setImageResource(R.drawable.ic_folder_tile_shared) }
        sheet.button(activity.getString(R.string.people_add)) {
            val view = LayoutInflater.from(activity).inflate(R.layout.dialog_person, null)
            val email = view.findViewById<EditText>(R.id.personEmail)
            val role = view.findViewById<MaterialButtonToggleGroup>(R.id.personRole)
            MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.people_add)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.people_share) { _, _ ->
                    val address = email.text.toString().trim()
                    // Any state other than the editor button being checked, including none, shares
                    // as viewer.
                    val chosen = if (role.checkedButtonId == R.id.personEditor) "editor" else "viewer"
                    // The sheet stays busy until the server answers; failure clears the busy state
                    // and reports.
                    sheet.busy(true)
                    Ui.io(activity, activity, {
                        Session.api.shareAdd(id, address, chosen)
                    }, { sheet.busy(false); Ui.fail(activity, it) }) {
                        // The server's reply is the updated member list, shown without another
                        // request.
                        changed(); showMembers(sheet, activity, id, changed, it)
                        Toast.makeText(
                            activity, activity.getString(R.string.people_invited, address), Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                .show()
        }
        sheet.show()
        sheet.busy(true)
        Ui.io(activity, activity, { Session.api.shareList(id) }, {
            // When loading fails, the invite button is hidden, so nobody can invite into a list
            // that could not be read.
            sheet.busy(false); sheet.button.visibility = View.GONE
            sheet.note(Ui.text(activity, it))
        }) {
            showMembers(sheet, activity, id, changed, it)
        }
    }

    /**
     * Redraws the member list from a Members reply; called after the first load and after every
     * add or remove.
     */
    private fun showMembers(
        sheet: Ui.Sheet, activity: AppCompatActivity, id: Long, changed: () -> Unit, data: Members
    ) {
        sheet.busy(false)
        sheet.clear()
        // Only the owner can add or remove people.
        sheet.note(if (data.members.isEmpty()) activity.getString(R.string.people_none) else null)
        // The button here is the invite action from people.
        sheet.button.visibility = if (data.owner) View.VISIBLE else View.GONE
        for (m in data.members) {
            val role = activity.getString(
                if (m.role == "editor") R.string.role_editor else R.string.role_viewer
            )
            // The e-mail appears in the status only when a name is present, since otherwise it is
            // already the title; for example, an unnamed pending viewer gets the role and pending
            // labels only.
            val status = listOf(
                if (m.name.isNotEmpty()) m.email else "", role,
                if (m.pending) activity.getString(R.string.people_pending) else ""
            ).filter { it.isNotEmpty() }.joinToString(" · ")
            // For non-owners, the trailing icon is 0 and there is no remove action.
            val line = sheet.line(
                R.drawable.ic_user, m.name.ifEmpty { m.email }, status,
                if (data.owner) R.drawable.ic_close else 0,
                activity.getString(R.string.people_remove),
                more = if (!data.owner) null else {
                    {
                        sheet.busy(true)
                        Ui.io(activity, activity, {
                            Session.api.shareRemove(id, m.id)
                        }, { sheet.busy(false); Ui.fail(activity, it) }) {
                            // Removing a member answers with the new list, which redraws the
                            // sheet.
                            changed(); showMembers(sheet, activity, id, changed, it)
                        }
                    }
                }
            )
            // The member's profile picture, where they have one.
            if (m.avatar.isNotEmpty()) {
                // Replaces the default user icon in the row's tile with the member's avatar.
                Ui.avatar(line.findViewById(R.id.lineTile), m.avatar, true, line.findViewById(R.id.lineIcon))
            }
        }
    }

    /**
     * Creates a file request, a link that collects files into [folder], then copies it and shows
     * its QR code.
     */
    fun requestCreate(activity: AppCompatActivity, folder: Entry, done: (FileRequest) -> Unit) {
        // The title field is prefilled with a default built from the folder's name.
        Ui.prompt(
            activity, R.string.request_new, R.string.request_title_hint,
            activity.getString(R.string.request_default_title, folder.name), R.string.create
        ) { title ->
            Ui.io(activity, activity, {
                Session.api.requestCreate(folder.id, title)
            }, { Ui.fail(activity, it) }) {
                // The caller is told first, then the URL is copied and its QR shown, the same as
                // after creating a link.
                done(it); Ui.copy(activity, it.url); qr(activity, it.url, it.title)
            }
        }
    }

    /**
     * Builds the request's summary line: its state, if not active, then the target folder and the
     * file count.
     */
    fun requestInfo(activity: AppCompatActivity, r: FileRequest): String {
        val parts = ArrayList<String>()
        when (r.state) {
            "expired" -> parts.add(activity.getString(R.string.link_expired))
            "full" -> parts.add(activity.getString(R.string.request_full))
            "gone" -> parts.add(activity.getString(R.string.request_gone))
            "disabled" -> parts.add(activity.getString(R.string.request_closed))
        }
        parts.add(activity.getString(R.string.request_into, r.folder))
        parts.add(activity.resources.getQuantityString(
            R.plurals.request_files, r.files.toInt(), r.files.toInt()))
        return parts.joinToString(" · ")
    }

    fun requestMenu(activity: AppCompatActivity, r: FileRequest, changed: () -> Unit) {
        // An untitled request is headed by its folder name.
        val sheet = Ui.Sheet(
            activity, r.title.ifEmpty { r.folder }, requestInfo(activity, r)
        ) { _, icon ->
            icon.setImageResource(R.drawable.ic_request)
            icon.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, R.color.brand))
        }
        sheet.action(R.drawable.ic_copy, R.string.link_copy) { Ui.copy(activity, r.url) }
        sheet.action(R.drawable.ic_qr, R.string.link_qr) { qr(activity, r.url, r.title) }
        sheet.action(R.drawable.ic_share, R.string.link_share) { Ui.shareText(activity, r.url) }
        // Like the link toggle, this sends the opposite of the current disabled flag.
        sheet.action(
            R.drawable.ic_lock,
            if (r.disabled) R.string.request_open else R.string.request_close
        ) {
            Ui.io(activity, activity, {
                Session.api.requestUpdate(r.id, JSONObject().put("disabled", !r.disabled))
            }, { Ui.fail(activity, it) }) { changed() }
        }
        // Confirmed first; changed runs only after a successful delete.
        sheet.action(R.drawable.ic_delete, R.string.request_delete, danger = true) {
            Ui.confirm(
                activity, activity.getString(R.string.request_delete),
                activity.getString(R.string.request_delete_sure), R.string.delete
            ) {
                Ui.io(activity, activity, { Session.api.requestDelete(r.id) },
                    { Ui.fail(activity, it) }) { changed() }
            }
        }
        sheet.show()
    }

    /**
     * Shows the properties sheet for an entry and, for files, its version history with restore
     * where canWrite allows it.
     */
    fun details(
        activity: AppCompatActivity, e: Entry, where: String,
        canWrite: Boolean, changed: () -> Unit = {}
    ) {
        // The subtitle is the size for files and the folder label for folders.
        val sheet = Ui.Sheet(
            activity, e.name, if (e.dir) activity.getString(R.string.detail_folder) else Ui.size(activity, e.bytes),
            // The thumbnail the tile would show, not the plain type symbol it would not.
            icon = { tile, icon -> Ui.tile(tile, icon, e) }
        )
        // The extension is appended in brackets only when there is one, for example "File (.pdf)".
        sheet.fact(
            R.string.detail_type,
            activity.getString(if (e.dir) R.string.detail_folder else R.string.detail_file) +
                    if (e.ext.isNotEmpty()) " (.${e.ext})" else ""
        )
        if (!e.dir) sheet.fact(R.string.detail_size, Ui.size(activity, e.bytes))
        sheet.fact(R.string.detail_where, where)
        sheet.fact(R.string.detail_modified, Ui.date(activity, e.whenMs))
        // Upload time, shown for files that carry their own modification time.
        if (!e.dir && e.mtime > 0) sheet.fact(
            R.string.detail_uploaded, Ui.date(activity, e.modified * 1000)
        )
        // Listed only for entries saved offline, showing whether the copy is ready or still
        // waiting.
        if (Offline.has(e.id)) sheet.fact(
            R.string.detail_offline,
            activity.getString(
                if (Offline.get(e.id)?.ready == true) R.string.offline_ready
                else R.string.offline_waiting
            )
        )
        // The facts are shown at once; versions load afterwards, with a busy state.
        sheet.show()
        // Folders have no versions, so the sheet ends at the facts.
        if (e.dir) return
        sheet.busy(true)
        Ui.io(activity, activity, { Session.api.versions(e.id) }, {
            sheet.busy(false); sheet.note(Ui.text(activity, it))
        }) { versions ->
            sheet.busy(false)
            // The section heading counts the versions returned.
            sheet.section(
                activity.resources.getQuantityString(
                    R.plurals.versions, versions.versions.size, versions.versions.size
                )
            )
            for (v in versions.versions) {
                // The current version is marked after its date.
                val time = Ui.date(activity, v.created * 1000) +
                        if (v.current) "  ·  " + activity.getString(R.string.version_current) else ""
                // Empty uploader or device fields are left out, so the line may be just the size.
                val by = listOf(Ui.size(activity, v.bytes), v.by, v.device)
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                // The current version can't be restored, and without write access no version can;
                // a null here leaves the row without a restore action.
                val restore = if (v.current || !canWrite) null else {
                    {
                        Ui.confirm(
                            activity, activity.getString(R.string.version_restore),
                            activity.getString(
                                R.string.version_restore_sure, Ui.date(activity, v.created * 1000)
                            ), R.string.restore
                        ) {
                            Ui.io(activity, activity, { Session.api.restoreVersion(e.id, v.id) },
                                { Ui.fail(activity, it) }) {
                                // The sheet closes after a restore because its version list is now
                                // stale; changed lets the caller refresh.
                                sheet.dismiss()
                                Toast.makeText(activity, R.string.version_restored, Toast.LENGTH_SHORT).show()
                                changed()
                            }
                        }
                    }
                }
                sheet.line(
                    if (v.current) R.drawable.ic_check_circle else R.drawable.ic_versions,
                    time, by,
                    R.drawable.ic_restore, activity.getString(R.string.version_restore),
                    more = restore
                )
            }
            // Without version history, an upgrade action in the brand color is added; with it, the
            // retention period is noted only when days is positive.
            if (!versions.history) sheet.action(
                R.drawable.ic_upgrade, activity.getString(R.string.versions_upgrade),
                badge = activity.getString(R.string.badge_upgrade),
                run = { Ui.upgrade(activity, "version_history") }
            ).findViewById<TextView>(R.id.actionLabel)
                .setTextColor(ContextCompat.getColor(activity, R.color.brand))
            else if (versions.days > 0) sheet.note(
                activity.resources.getQuantityString(R.plurals.versions_kept, versions.days, versions.days)
            )
        }
    }
}
