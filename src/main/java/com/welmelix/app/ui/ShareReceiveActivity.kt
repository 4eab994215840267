/*
 * Turns content shared from other apps into queued uploads. onCreate lets only signed-in users
 * through, collects content URIs (or, if there are none, the shared text) and opens the folder
 * picker. The picker's result passes a root and a parent id to copyAndQueue. copyAndQueue copies
 * each item into its own outbox subfolder off the main thread and hands the batch to Transfers
 * once every copy has succeeded. The uris and text fields carry the share from onCreate to that
 * later callback.
 */
package com.welmelix.app.ui

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.IntentCompat
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max

/**
 * Receives ACTION_SEND / ACTION_SEND_MULTIPLE from other apps, asks where to
 * keep the upload, copies every item into the outbox and queues them as uploads.
 */
class ShareReceiveActivity : AppCompatActivity() {
    /**
     * Not saved in instance state; onCreate rebuilds them from the intent on every creation,
     * including recreation, before the picker result arrives.
     */
    private var uris: List<Uri> = emptyList()
    private var text: String = ""
    private lateinit var label: TextView

    /**
     * A missing "root" extra falls back to "p" and a missing "parent" extra falls back to 0.
     */
    private val pick = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode != RESULT_OK || res.data == null)
            return@registerForActivityResult finish()   // the user backed out of the folder picker
        copyAndQueue(
            res.data!!.getStringExtra("root") ?: "p",
            res.data!!.getLongExtra("parent", 0L),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // The check runs before setContentView, so on this path label stays uninitialised and the
        // picker is never launched.
        if (!Session.signedIn) {
            Toast.makeText(this, R.string.share_sign_in_first, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, SignInActivity::class.java))
            return finish()
        }
        setContentView(R.layout.activity_share)
        label = findViewById(R.id.shareText)

        // ACTION_SEND gives at most one URI and ACTION_SEND_MULTIPLE gives a list. Any other
        // action, or a missing extra, leaves an empty list.
        uris = when (intent.action) {
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)?.let { listOf(it) }
            Intent.ACTION_SEND_MULTIPLE -> IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
            else -> null
        } ?: emptyList()
        // Only content URIs, and none from this app's own file provider.
        uris = uris.filter { it.scheme == ContentResolver.SCHEME_CONTENT && it.authority != "$packageName.files" }
        // Text is read only when no URI survived the filter, so a share that carries both streams
        // and text uploads just the streams.
        if (uris.isEmpty())
            text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
        if (uris.isEmpty() && text.isEmpty())
            return Toast.makeText(this, R.string.share_nothing, Toast.LENGTH_LONG).show().also { finish() }

        // max(1, ...) keeps a text-only share, which has zero URIs, on the singular form with
        // count 1.
        label.text = resources.getQuantityString(
            R.plurals.share_choose, max(1, uris.size), max(1, uris.size),
        )

        // The picker is launched only on first creation. After recreation, the registered pick
        // callback still receives the pending result.
        if (savedInstanceState == null)
            pick.launch(FolderPickerActivity.intent(this, getString(R.string.upload_here)))
    }

    /** Copies the shared items into the outbox (streaming the bytes), then queues them
     *  as uploads to `root`/`parent` and finishes. Runs off the main thread. */
    private fun copyAndQueue(root: String, parent: Long) {
        // Same quantity rule as in onCreate: a single note counts as 1.
        label.text = resources.getQuantityString(
            R.plurals.share_preparing, max(1, uris.size), max(1, uris.size),
        )
        Ui.io(this, this, {
            mutableListOf<Transfer>().also { added ->
                // A shared text becomes a .txt file in the outbox.
                if (uris.isEmpty()) {
                    // A fresh id per item becomes its own outbox subfolder, so two shared files
                    // with the same display name never overwrite each other.
                    val id = Transfers.newId()
                    // The time part uses dots instead of colons, and Locale.US keeps the digits
                    // ASCII whatever the device language.
                    val name = "Note ${SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US).format(Date())}.txt"
                    val f = File(Transfers.outbox(), "$id/$name")
                    f.parentFile?.mkdirs()
                    f.writeText(text)
                    added += Transfer(
                        id, "upload", name, Uri.fromFile(f).toString(),
                        root, parent, mode = "rename",
                        mtime = System.currentTimeMillis(), temp = true,
                    ).also { it.bytes = f.length() }
                }
                for (u in uris) {
                    val id = Transfers.newId()
                    val name = Offline.safeName(nameOf(u))
                    val f = File(Transfers.outbox(), "$id/$name")
                    f.parentFile?.mkdirs()
                    // A null stream is turned into an ApiException, so it takes the same failure
                    // path as a broken copy. The buffer is 8 × DEFAULT_BUFFER_SIZE, which is 64
                    // KiB.
                    val ok = try {
                        (contentResolver.openInputStream(u)
                            ?: throw ApiException("read", getString(R.string.share_unreadable, name))).use { input ->
                            f.outputStream().use { output -> input.copyTo(output, DEFAULT_BUFFER_SIZE * 8) }
                        }
                        true
                    } catch (e: ApiException) {
                        false   // rolled back below, with the same message
                    } catch (e: Exception) {
                        false
                    }
                    // On failure, this item's id folder is deleted, earlier copies in the batch
                    // are dropped, and the throw ends the whole batch.
                    if (!ok) {
                        f.parentFile?.deleteRecursively()
                        added.forEach(Transfers::dropTemp)   // roll back this batch's earlier copies
                        throw ApiException("read", getString(R.string.share_unreadable, name))
                    }
                    added += Transfer(
                        id, "upload", name, Uri.fromFile(f).toString(),
                        root, parent, mode = "rename",
                        mtime = System.currentTimeMillis(), temp = true,
                    ).also { it.bytes = f.length() }
                }
            }
        }, done = { e ->
            Ui.toast(this, e)
            finish()
        }) { added ->
            FileActions.askNotifications(this)
            // Reached only when every item copied; any throw goes to done, so none of the batch
            // is queued.
            Transfers.add(added)
            Toast.makeText(this,
                resources.getQuantityString(R.plurals.uploading_files, added.size, added.size),
                Toast.LENGTH_LONG).show()
            finish()
        }
    }

    /**
     * Prefers the provider's display name. A null cursor, an empty or null row, or any query
     * exception falls back to the URI's last path segment, then to "file".
     */
    private fun nameOf(u: Uri): String {
        try {
            contentResolver.query(u, arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME), null, null, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) return it.getString(0) }
        } catch (e: Exception) {}
        return u.lastPathSegment?.substringAfterLast('/') ?: "file"
    }
}
