/*
 * Robolectric tests that push uploads, downloads, offline copies and shared items through the
 * app's real entry points and then check the outcome on the harness server, in the media store, in
 * notifications and in the transfer list rows. Each test calls up() first, which boots the app,
 * installs a fresh media store and signs in. Work runs in the background, so each test polls with
 * Harness.waitFor before it asserts anything.
 */
package com.welmelix.app.work

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.welmelix.app.App
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfer
import com.welmelix.app.data.Transfers
import com.welmelix.app.ui.FileActions
import com.welmelix.app.ui.FolderPickerActivity
import com.welmelix.app.ui.ListActivity
import com.welmelix.app.ui.MainActivity
import com.welmelix.app.ui.ShareReceiveActivity
import com.welmelix.stubs.MediaStoreStub
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The transfer queue end to end: TransferWorker against the stand-in server and media store. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    /**
     * All three are set by up(), so any test that reads them before calling it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var app: App
    private lateinit var media: MediaStoreStub
    private lateinit var email: String

    private fun up() {
        app = Harness.boot()
        media = MediaStoreStub.install()
        email = Harness.signIn()
    }

    /**
     * The generator is seeded with the size, so two files of the same size get the same bytes and
     * every run gets the same content.
     */
    private fun file(name: String, size: Int) = File(app.cacheDir, name).apply { writeBytes(Random(size).nextBytes(size)) }

    /**
     * Root "p" and parent 0 put the file at the top of the account; the tests find it there as
     * "/name". Pass temp = true for outbox copies, which the last test expects to see deleted once
     * the transfer is cancelled.
     */
    private fun upload(f: File, temp: Boolean = false) =
        Transfer(Transfers.newId(), "upload", f.name, Uri.fromFile(f).toString(), "p", 0, temp = temp)

    /** A file put on the server from elsewhere (another device). */
    private fun put(name: String, bytes: ByteArray): Entry =
        Uploader(Session.api, Session.blockSize).upload({ bytes.inputStream() }, "p", 0, name, 1L).entry

    /**
     * Reads what is posted under that id through Robolectric's shadow manager, and gives null if
     * nothing has been posted.
     */
    private fun notice(id: Int): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /**
     * Searches only the children the RecyclerView has laid out, so first() throws
     * NoSuchElementException for a row that is not on screen.
     */
    private fun row(list: RecyclerView, name: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(R.id.lineTitle).text == name }

    private fun info(list: RecyclerView, name: String) = row(list, name).findViewById<TextView>(R.id.lineInfo).text.toString()

    @Test
    fun uploadOfAMultiBlockFileReachesTheServerAndTheShownFolder() {
        up()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // 200,000 / 65,536 gives three full blocks of 196,608 bytes and a fourth block of 3,392
        // bytes.
        val src = file("big.bin", 200_000)  // four 64 KiB blocks, the last one short
        // The counter may still be null before any upload has finished, so 0 is the baseline.
        val uploaded = Transfers.uploaded.value ?: 0
        Transfers.add(listOf(upload(src)))
        // The files tab reloads on the finished upload.
        Harness.waitFor { "big.bin" in Harness.texts(main.findViewById(R.id.list)) }
        assertEquals(uploaded + 1, Transfers.uploaded.value)
        assertArrayEquals(src.readBytes(), Harness.server.bytes(Harness.server.find(email, "/big.bin")!!.id))
        // single() also proves the queue held nothing else, such as a transfer left over from
        // another test.
        val t = Transfers.snapshot().single()
        assertEquals("done", t.state)
        assertEquals(200_000L, t.done)
        assertTrue(title(notice(Notify.ID_TRANSFER))!!.endsWith("big.bin"))
        assertEquals("big.bin", notice(Notify.ID_SUMMARY)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    @Test
    fun downloadLandsInDownloadsAndItsNoticeOpensIt() {
        up()
        val bytes = Random(7).nextBytes(150_000)
        val e = put("report.bin", bytes)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the launches made at start-up, so the check at the end sees only the launch from
        // the snackbar.
        while (shadowOf(main).nextStartedActivity != null) { }
        FileActions.download(main, listOf(e), main.findViewById(android.R.id.content))
        Harness.waitFor { notice(Notify.ID_SUMMARY) != null }
        // The summary notice opens a chooser, and the intent it wraps is the view intent whose
        // data is the media-store uri.
        val chooser = shadowOf(notice(Notify.ID_SUMMARY)!!.contentIntent).savedIntent
        val view = IntentCompat.getParcelableExtra(chooser, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertArrayEquals(bytes, app.contentResolver.openInputStream(view.data!!)!!.use { it.readBytes() })
        val item = media.item(view.data!!)!!
        assertEquals("report.bin", item.values.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        assertEquals("Download", item.values.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        // An IS_PENDING of 0 means the download was published, not left half-written.
        assertEquals(0, item.values.getAsInteger(MediaStore.Downloads.IS_PENDING))
        // The cache copy is gone, and the snack's action opens the transfers list.
        assertFalse(File(app.cacheDir, "downloads/${e.id}").exists())
        main.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals("transfers", shadowOf(main).nextStartedActivity.getStringExtra("what"))
    }

    @Test
    fun offlineCopyIsFetchedAndFetchedAgainWhenTheServerChangesIt() {
        up()
        val e = put("notes.txt", "first".toByteArray())
        Offline.add(e, "p")
        Harness.waitFor { Offline.get(e.id)!!.ready }
        assertEquals("first", Offline.file(e).readText())
        // 5 is the length of "first"; after the refetch, "second version" gives 14.
        assertEquals(5L, Offline.bytes())
        // The lines after this still look up e.id, so the test expects the server to keep the same
        // entry id when a file of the same name is uploaded again.
        put("notes.txt", "second version".toByteArray())
        // The listing the files tab loads shows the new hash.
        assertTrue(Offline.refresh(Session.api.list("p", 0).entries))
        assertFalse(Offline.get(e.id)!!.ready)
        Harness.waitFor { Offline.get(e.id)!!.ready }
        assertEquals("second version", Offline.file(e).readText())
        assertEquals(14L, Offline.bytes())
        Offline.remove(e.id)
        assertEquals(0L, Offline.bytes())
    }

    /** Starts [ShareReceiveActivity] with [intent] and answers its folder picker with [parent]. */
    private fun share(intent: Intent, parent: Long): ShareReceiveActivity {
        val act = Robolectric.buildActivity(ShareReceiveActivity::class.java, intent).setup().get()
        val pick = shadowOf(act).nextStartedActivityForResult
        assertEquals(FolderPickerActivity::class.java.name, pick.intent.component!!.className)
        // The result answers the picker with root "p" and the chosen parent folder.
        shadowOf(act).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("root", "p").putExtra("parent", parent))
        Harness.waitFor { act.isFinishing }
        return act
    }

    /** A picture in the media store, as a gallery app would share it. */
    private fun picture(name: String, bytes: ByteArray): Uri {
        // The insert goes to the MediaStoreStub that up() registered for authority "media", so the
        // uri names an in-memory item.
        val uri = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Images.Media.DISPLAY_NAME, name) })!!
        app.contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        return uri
    }

    @Test
    fun sharedTextAndFilesEndAsUploadsInTheChosenFolder() {
        up()
        val folder = Session.api.mkdir("p", 0, "Inbox")
        val pic = Random(3).nextBytes(70_000)
        val uri = picture("photo.jpg", pic)
        // A plain-text share has no file, so it is uploaded as a "Note <date> <time>.txt" file, as
        // the pattern below checks.
        share(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"), folder.id)
        // The same picture twice: the second copy is renamed on the clash.
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri, uri)), folder.id)
        // Done, and the outbox copies went with the finished uploads.
        Harness.waitFor { Transfers.snapshot().count { it.state == "done" } == 3 && Transfers.outbox().list()!!.isEmpty() }
        val names = Session.api.list("p", folder.id).entries.map { it.name }
        val note = names.single { it.matches(Regex("Note \\d{4}-\\d\\d-\\d\\d \\d\\d\\.\\d\\d\\.\\d\\d\\.txt")) }
        // Taking the note out leaves only the two picture names, sorted into a fixed order.
        assertEquals(listOf("photo (1).jpg", "photo.jpg"), (names - note).sorted())
        assertArrayEquals("Buy milk".toByteArray(), Harness.server.bytes(Harness.server.find(email, "/Inbox/$note")!!.id))
        assertArrayEquals(pic, Harness.server.bytes(Harness.server.find(email, "/Inbox/photo (1).jpg")!!.id))
    }

    @Test
    fun anUnreadableSharedItemRollsTheBatchBack() {
        up()
        val good = picture("a.jpg", byteArrayOf(1, 2, 3))
        // Only one item exists in this fresh store, so id 999 cannot be opened and reading it
        // fails.
        val gone = Uri.parse("content://media/external/images/media/999")
        share(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(good, gone)), 0)
        // The toast names the unreadable item by the last segment of its uri.
        assertEquals(app.getString(R.string.share_unreadable, "999"), ShadowToast.getTextOfLatestToast())
        // The readable picture was not queued either: nothing stays in the queue or in the outbox.
        assertTrue(Transfers.snapshot().isEmpty())
        assertTrue(Transfers.outbox().list()!!.isEmpty())
    }

    @Test
    fun aFailedUploadShowsInTheListAndRetryRequeuesIt() {
        up()
        val account = Harness.server.account(email)!!
        // 1000 bytes is below each 5000-byte file, so the first upload fails on quota.
        account.quota = 1000
        val main = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("screen", "transfers")).setup().get()
        // The "transfers" screen extra makes MainActivity start ListActivity, which the test then
        // builds by hand from the same intent.
        val open = shadowOf(main).nextStartedActivity
        assertEquals(ListActivity::class.java.name, open.component!!.className)
        val act = Robolectric.buildActivity(ListActivity::class.java, open).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.list)
        Transfers.add(listOf(upload(file("a.bin", 5000)), upload(file("b.bin", 5000))))
        // The quota error fails the rest of the uploads too, and says so.
        Harness.waitFor { Harness.texts(list).count { it == app.getString(R.string.error_quota) } == 2 }
        Harness.waitFor { notice(Notify.ID_PROBLEM) != null }
        assertEquals(app.getString(R.string.storage_full), title(notice(Notify.ID_PROBLEM)))

        // A quota of 0 lets the retried upload through, as the server check below shows.
        account.quota = 0
        row(list, "a.bin").findViewById<View>(R.id.lineMore).performClick()
        Harness.waitFor { info(list, "a.bin").startsWith(app.getString(R.string.transfer_uploaded)) }
        // Retrying one row leaves the other failed, so a retry requeues only the row that was
        // clicked.
        assertEquals(app.getString(R.string.error_quota), info(list, "b.bin"))
        assertArrayEquals(File(app.cacheDir, "a.bin").readBytes(), Harness.server.bytes(Harness.server.find(email, "/a.bin")!!.id))

        // Clear finished empties the list.
        assertTrue(act.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar).menu.performIdentifierAction(1, 0))
        Harness.waitFor { act.findViewById<View>(R.id.empty).visibility == View.VISIBLE }
        assertTrue(Transfers.snapshot().isEmpty())
    }

    @Test
    fun aCancelledQueuedTransferEndsCancelledAndARestartRunsTheRest() {
        up()
        // The queue's run held back by a constraint, so the transfers stay queued.
        val hold = OneTimeWorkRequest.Builder(TransferWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        WorkManager.getInstance(app).enqueueUniqueWork("transfers", ExistingWorkPolicy.REPLACE, hold)
        // Each copy sits in its own outbox subfolder named by a new id, the same layout that
        // shared items use.
        val copies = listOf("a.txt", "b.txt").map { n ->
            File(Transfers.outbox(), "${Transfers.newId()}/$n").apply { parentFile!!.mkdirs(); writeText(n) }
        }
        Transfers.add(copies.map { upload(it, temp = true) })
        val act = Robolectric.buildActivity(ListActivity::class.java,
            Intent(app, ListActivity::class.java).putExtra("what", "transfers")).setup().get()
        val list = act.findViewById<RecyclerView>(R.id.list)
        Harness.waitFor { Harness.texts(list).count { it == app.getString(R.string.transfer_waiting) } == 2 }
        // On a queued row this button cancels the transfer.
        row(list, "a.txt").findViewById<View>(R.id.lineMore).performClick()
        Harness.waitFor { info(list, "a.txt") == app.getString(R.string.cancelled) }
        // Cancelling a temp upload deletes its outbox copy.
        assertFalse(copies[0].exists())

        // The held run is lost; the app's next start runs what is still pending.
        WorkManager.getInstance(app).cancelUniqueWork("transfers")
        // Calling onCreate again acts as a fresh app start, which must requeue whatever is still
        // pending.
        app.onCreate()
        Harness.waitFor { Transfers.snapshot().any { it.name == "b.txt" && it.state == "done" } }
        assertEquals("cancelled", Transfers.snapshot().first { it.name == "a.txt" }.state)
        // The cancelled file never reached the server.
        assertEquals(null, Harness.server.find(email, "/a.txt"))
        assertArrayEquals("b.txt".toByteArray(), Harness.server.bytes(Harness.server.find(email, "/b.txt")!!.id))
    }
}
