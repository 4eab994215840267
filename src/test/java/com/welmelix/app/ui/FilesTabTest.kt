/*
 * Drives MainActivity's Files tab and the BrowseActivity, FolderPickerActivity and dialog flows it
 * starts, against Harness.server. start boots, signs in and creates the given tree through the API
 * before MainActivity is built, so the first listing already holds it. The helpers find rows by
 * name among the list's attached children, tap sheet actions by label and answer the latest
 * AlertDialog, idling the main looper after each tap. Results are checked both in the list and by
 * path on the server.
 */
package com.welmelix.app.ui

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Files tab (BrowseFragment in MainActivity) and the lists it opens, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FilesTabTest {
    private lateinit var email: String
    private lateinit var main: MainActivity

    /** Signs a new account in, gives it [files] (path to bytes, a null value makes a folder) and opens the app. */
    private fun start(vararg files: Pair<String, ByteArray?>): Map<String, Entry> {
        // Each test calls start first, since it also fills email and main for the helpers.
        Harness.boot()
        email = Harness.signIn()
        val made = HashMap<String, Entry>()
        for ((path, bytes) in files) {
            // Parents must come earlier in files, because the parent's path is looked up among the
            // entries made so far. A top-level path, or a parent not made yet, falls back to 0:
            // for "Docs/inside.txt" the parent is Docs, and for "notes.txt" it is 0.
            val at = made[path.substringBeforeLast('/', "")]?.id ?: 0L
            val name = path.substringAfterLast('/')
            // A null value makes a folder with mkdir; any other value is uploaded as a file.
            made[path] = if (bytes == null) Session.api.mkdir("p", at, name)
            else Uploader(Session.api, Session.blockSize).upload(BytesSource(bytes), "p", at, name, 1_700_000_000_000L).entry
        }
        // MainActivity is built only after the data exists, so the first listing shows it.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return made
    }

    private fun list(a: Activity = main) = a.findViewById<RecyclerView>(R.id.list)
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Only attached children are searched, so a row scrolled off screen counts as absent.
     */
    private fun rowOf(list: RecyclerView, name: String): View? = (0 until list.childCount).map { list.getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.entryName).text.toString() == name }

    /**
     * Waits for the row because listings load asynchronously.
     */
    private fun row(list: RecyclerView, name: String): View {
        Harness.waitFor { rowOf(list, name) != null }
        return rowOf(list, name)!!
    }

    private fun gone(list: RecyclerView, name: String) = Harness.waitFor { rowOf(list, name) == null }

    /** Taps the action labelled [label] in the open sheet. */
    private fun sheet(label: Int) {
        // Matches the latest dialog's actions by their visible label; first fails the test if no
        // action matches.
        val body = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheetBody)
        (0 until body.childCount).map { body.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.actionLabel).text == main.getString(label) }.performClick()
        idle()
    }

    /** The entry's more button, then [action] in its sheet. */
    private fun more(list: RecyclerView, name: String, action: Int) {
        row(list, name).findViewById<View>(R.id.entryMore).performClick()
        idle()
        sheet(action)
    }

    /** Types [text] into the latest dialog's field (when given) and presses [button]. */
    private fun answer(text: String?, button: Int = DialogInterface.BUTTON_POSITIVE): AlertDialog {
        // Returns the dialog so that a caller can check it stayed open after a refused input.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        if (text != null) d.findViewById<EditText>(R.id.inputEdit)!!.setText(text)
        d.getButton(button).performClick()
        idle()
        return d
    }

    /** Runs the Files tab's toolbar item titled [title]. */
    private fun menu(title: Int) {
        val m = main.findViewById<MaterialToolbar>(R.id.toolbar).menu
        // first fails the test if no toolbar item has that title.
        val item = (0 until m.size()).map { m.getItem(it) }.first { it.title == main.getString(title) }
        m.performIdentifierAction(item.itemId, 0)
        idle()
    }

    /** The BrowseActivity the Files tab started last. */
    private fun browse(): BrowseActivity {
        // Builds the activity from the intent the last start recorded, after checking it targets
        // BrowseActivity.
        val next = shadowOf(main).nextStartedActivity
        assertEquals(BrowseActivity::class.java.name, next.component!!.className)
        return Robolectric.buildActivity(BrowseActivity::class.java, next).setup().get()
    }

    @Test
    fun foldersOpenAndStepBack_newFolder_rename_move() {
        start("Docs" to null, "Docs/inside.txt" to "in".toByteArray(), "Archive" to null, "notes.txt" to "n".toByteArray())
        // The Files tab is the fragment tagged files; its back() reports whether it stepped up a
        // folder.
        val files = main.supportFragmentManager.findFragmentByTag("files") as BrowseFragment

        row(list(), "Docs").performClick()
        row(list(), "inside.txt")
        main.onBackPressedDispatcher.onBackPressed()
        row(list(), "Docs")
        // Back at the root, back() returns false, leaving the press to the activity.
        assertFalse(files.back())

        main.findViewById<View>(R.id.fab).performClick()
        idle()
        sheet(R.string.new_folder)
        answer("Reports")
        row(list(), "Reports")

        more(list(), "notes.txt", R.string.rename)
        val field = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<EditText>(R.id.inputEdit)!!
        // Rename preselects only the base name: 0 to 5 covers notes, not .txt.
        assertEquals(0 to 5, field.selectionStart to field.selectionEnd)
        // An empty name is refused: the dialog stays with an error on its field.
        val d = answer("  ")
        // Blank input is refused and the dialog stays open with an error on its field.
        assertTrue(d.isShowing)
        assertEquals(main.getString(R.string.error_empty), d.findViewById<TextInputLayout>(R.id.inputLayout)!!.error)
        answer("plans.txt")
        row(list(), "plans.txt")

        more(list(), "plans.txt", R.string.move)
        // Move starts FolderPickerActivity for a result. Its intent builds a real picker, and the
        // picker's result is then handed back to main.
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        val picker = Robolectric.buildActivity(FolderPickerActivity::class.java, ask).setup().get()
        row(picker.findViewById(R.id.pickerList), "Archive").performClick()
        // The path ending in Archive shows the picker has entered that folder before Choose is
        // pressed.
        Harness.waitFor { picker.findViewById<TextView>(R.id.pickerPath).text.endsWith("Archive") }
        picker.findViewById<View>(R.id.pickerChoose).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        gone(list(), "plans.txt")
        assertNotNull(Harness.server.find(email, "/Archive/plans.txt"))
    }

    @Test
    fun star_search_deleteAndRestoreFromTrash() {
        start("report-2024.txt" to "r".toByteArray(), "keep.txt" to "k".toByteArray())

        more(list(), "keep.txt", R.string.star)
        // The star icon appears on the row once starring is done.
        Harness.waitFor { row(list(), "keep.txt").findViewById<View>(R.id.entryStar).visibility == View.VISIBLE }
        menu(R.string.nav_starred)
        val starred = browse()
        row(list(starred), "keep.txt")
        assertTrue(rowOf(list(starred), "report-2024.txt") == null)

        menu(R.string.search)
        // The search matches a substring from the middle of the name.
        answer("port-20")
        val found = browse()
        row(list(found), "report-2024.txt")
        assertTrue(rowOf(list(found), "keep.txt") == null)

        more(list(), "report-2024.txt", R.string.delete)
        gone(list(), "report-2024.txt")
        menu(R.string.nav_trash)
        val trash = browse()
        // Tapping a trashed row opens its sheet, where Restore is picked.
        row(list(trash), "report-2024.txt").performClick()
        idle()
        sheet(R.string.restore)
        gone(list(trash), "report-2024.txt")
        assertNotNull(Harness.server.find(email, "/report-2024.txt"))
    }

    @Test
    fun offlinePinDownloadsTheFileAndListsIt() {
        // 150,000 bytes of a repeating 0..250 pattern, so a missing or misplaced range changes the
        // compared bytes.
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        val e = start("guide.bin" to bytes)["guide.bin"]!!

        more(list(), "guide.bin", R.string.offline_make)
        // The pin is done once Offline reports the entry as ready.
        Harness.waitFor { Offline.get(e.id)?.ready == true }
        assertArrayEquals(bytes, Offline.file(e).readBytes())

        // startActivity only records the intent here, and browse() builds the activity from it.
        main.startActivity(BrowseActivity.intent(main, "offline"))
        row(list(browse()), "guide.bin")
    }

    @Test
    fun uploadWithAClashingNameKeptBothGetsANewName() {
        start("photo.txt" to "old".toByteArray())
        row(list(), "photo.txt")
        // The picked file has the same name as the existing photo.txt, which triggers the clash
        // dialog.
        val picked = File(main.cacheDir, "picked/photo.txt").apply { parentFile!!.mkdirs(); writeText("new") }

        main.findViewById<View>(R.id.fab).performClick()
        idle()
        sheet(R.string.upload_files)
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ask.action)
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        Harness.waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // The neutral button keeps both files, so the new upload gets a " (1)" suffix before the
        // extension.
        answer(null, DialogInterface.BUTTON_NEUTRAL)

        row(list(), "photo (1).txt")
        assertEquals("new", String(Harness.server.bytes(Harness.server.find(email, "/photo (1).txt")!!.id)!!))
        // The original file keeps its old content untouched.
        assertEquals("old", String(Harness.server.bytes(Harness.server.find(email, "/photo.txt")!!.id)!!))
    }
}
