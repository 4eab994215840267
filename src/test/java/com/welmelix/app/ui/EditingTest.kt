/*
 * Exercises the text editor, the PDF viewer with its annotation tools, and editing a file in
 * another app, each through real activities under Robolectric. PdfRenderer and PdfDocument are
 * replaced by the listed shadows. @Before boots Harness and signs in a fresh account; each test
 * then uploads its file with Uploader, opens it through FileActions, and acts through the toolbar
 * menu, dialogs and touch events. The main looper is idled after actions so that posted work and
 * dialog wiring run before the next assertion. Results are checked on the server through content
 * and version counts, and for PDFs by rendering the saved bytes with PDFBox.
 */
package com.welmelix.app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Mark
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Session
import com.welmelix.stubs.ShadowPdfDocument
import com.welmelix.stubs.ShadowPdfRenderer
import com.welmelix.stubs.ShadowPdfRendererPage
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The text editor, the PDF viewer with its marks, and editing in another app, through the screens. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, ShadowPdfDocument::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditingTest {
    private lateinit var email: String

    @Before
    fun boot() { Harness.boot(); email = Harness.signIn() }

    /**
     * Uploads with a fixed modification time. A second upload of the same name in the same folder
     * replaces the content under the same id, which the conflict test relies on.
     */
    private fun upload(name: String, bytes: ByteArray, root: String = "p", parent: Long = 0L): Entry =
        Uploader(Session.api, Session.blockSize).upload(BytesSource(bytes), root, parent, name, 1_700_000_000_000L).entry

    /** Taps [e] in MainActivity and opens the [cls] screen that starts. */
    private fun <T : AppCompatActivity> tap(e: Entry, cls: Class<T>): T {
        // FileActions.tap picks the screen for the entry. The started intent is checked against
        // cls and then used to build that screen, so its extras reach the new activity.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FileActions.tap(main, e)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(cls.name, next.component!!.className)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    /** The toolbar's menu item titled [title]; null while it is hidden. */
    private fun item(a: AppCompatActivity, title: Int) = a.findViewById<MaterialToolbar>(R.id.toolbar).menu.let { m ->
        shadowOf(Looper.getMainLooper()).idle()
        (0 until m.size()).map { m.getItem(it) }.firstOrNull { it.title == a.getString(title) && it.isVisible }
    }

    /**
     * Fails unless the item is visible and enabled, runs it through the menu the way a tap would,
     * then idles so its work settles.
     */
    private fun click(a: AppCompatActivity, title: Int) {
        val i = item(a, title)!!
        assertTrue(i.isEnabled)
        a.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(i.itemId, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()

    /**
     * True only when the dialog exists, is showing, and text is among the texts Harness.texts
     * collects from its views.
     */
    private fun shows(d: Dialog?, text: String) = d != null && d.isShowing && text in Harness.texts(d.window!!.decorView)

    private fun press(d: Dialog?, which: Int) {
        (d as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Counts the versions of the file at path; the !! fails the test if the path does not exist.
     */
    private fun versions(path: String) = Harness.server.find(email, path)!!.versions.size

    // ---- text editor ----------------------------------------------------------------------

    @Test
    fun editorTypesUndoesRedoesFindsAndSavesAVersion() {
        // The file is stored with a CRLF ending. The editor shows it with LF only, and the save
        // later writes CRLF back.
        val e = upload("notes.txt", "hello\r\n".toByteArray())
        val a = tap(e, EditorActivity::class.java)
        val editor = a.findViewById<EditText>(R.id.editor)
        Harness.waitFor { editor.isShown }
        assertEquals("hello\n", editor.text.toString())
        // Undo starts disabled because nothing has been edited yet.
        assertFalse(item(a, R.string.editor_undo)!!.isEnabled)
        // The dimmed Undo is this screen's own: the icon elsewhere stays opaque.
        assertEquals(255, a.getDrawable(R.drawable.ic_undo)!!.alpha)

        // Inserting at index 5, right after hello, gives "hello world"; undo and redo then step
        // through that single edit.
        editor.text.insert(5, " world")
        click(a, R.string.editor_undo)
        assertEquals("hello\n", editor.text.toString())
        click(a, R.string.editor_redo)
        assertEquals("hello world\n", editor.text.toString())

        // Find counts the matches and steps through them, wrapping at either end.
        click(a, R.string.editor_find)
        // With the caret at 0, the first match becomes the current one, hence "1 of 2".
        editor.setSelection(0)
        // The uppercase O matches the two lowercase o's in "hello world", so the search ignores
        // case.
        a.findViewById<EditText>(R.id.findText).setText("O")
        val count = a.findViewById<TextView>(R.id.findCount)
        assertEquals("1 of 2", count.text.toString())
        a.findViewById<View>(R.id.findNext).performClick()
        assertEquals("2 of 2", count.text.toString())
        // Next from the last match wraps around to the first.
        a.findViewById<View>(R.id.findNext).performClick()
        assertEquals("1 of 2", count.text.toString())
        // Previous from the first match wraps around to the last.
        a.findViewById<View>(R.id.findPrev).performClick()
        assertEquals("2 of 2", count.text.toString())

        // Saved with the file's own line ending, as one more version.
        click(a, R.string.editor_save)
        // The upload made one version, so a count of 2 means the save added exactly one.
        Harness.waitFor { versions("/notes.txt") == 2 }
        assertEquals("hello world\r\n", String(Harness.server.bytes(e.id)!!))
        // Save turns disabled once the saved text matches the editor.
        Harness.waitFor { item(a, R.string.editor_save)?.isEnabled == false }

        // Leaving with unsaved changes asks first.
        editor.text.append("!")
        // The first back closes the find bar opened above, so only the second back reaches the
        // leave check.
        a.onBackPressedDispatcher.onBackPressed() // closes the find bar
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shows(dialog(), a.getString(R.string.editor_leave_title)))
        // The negative button discards the change: the screen finishes and no third version
        // appears.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertEquals(2, versions("/notes.txt"))
    }

    @Test
    fun editorSaveOnLeavingDuringASaveAlsoSavesTheNewerText() {
        val e = upload("todo.txt", "a".toByteArray())
        val a = tap(e, EditorActivity::class.java)
        val editor = a.findViewById<EditText>(R.id.editor)
        Harness.waitFor { editor.isShown }
        editor.text.append("b")
        // The save's requests wait until the text has grown and Save was picked on leaving.
        val hold = CountDownLatch(1)
        // beforeRequest makes every API request wait on the latch. This keeps the first save (ab)
        // in flight while c is appended and Save is picked in the leave dialog.
        Session.api.beforeRequest = { hold.await() }
        click(a, R.string.editor_save)
        editor.text.append("c")
        a.onBackPressedDispatcher.onBackPressed()
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The hook is cleared before the latch opens, so later requests do not block again.
        Session.api.beforeRequest = null
        hold.countDown()
        Harness.waitFor { a.isFinishing }
        // "abc" on the server shows that the text saved on leaving, newer than the in-flight save,
        // was the one that landed.
        assertEquals("abc", String(Harness.server.bytes(e.id)!!))
    }

    @Test
    fun editorSaveAfterAServerChangeKeepsBoth() {
        val e = upload("plan.md", "draft".toByteArray())
        val a = tap(e, EditorActivity::class.java)
        val editor = a.findViewById<EditText>(R.id.editor)
        Harness.waitFor { editor.isShown }
        // A second upload under the same name changes the server copy behind the editor, so the
        // editor's save meets a newer version.
        upload("plan.md", "theirs".toByteArray())
        editor.setText("mine")
        click(a, R.string.editor_save)
        Harness.waitFor { shows(dialog(), a.getString(R.string.editor_conflict_title)) }
        // After the conflict, the toolbar shows the name of the copy that holds the editor's text,
        // and that name must differ from the original.
        val copy = a.findViewById<MaterialToolbar>(R.id.toolbar).title.toString()
        assertNotEquals("plan.md", copy)
        assertEquals("theirs", String(Harness.server.bytes(e.id)!!))
        assertEquals("mine", String(Harness.server.bytes(Harness.server.find(email, "/$copy")!!.id)!!))
    }

    @Test
    fun editorOffersNoSaveOnAReadOnlyFile() {
        // Shared folders are turned on for the owner's account so that Team can be shared.
        Harness.server.account(email)!!.features["shared_folders"] = true
        val folder = Session.api.mkdir("p", 0L, "Team")
        val e = upload("read.txt", "look only".toByteArray(), parent = folder.id)
        // Harness.account() makes a second account, which is given viewer rights on Team and then
        // signed in.
        val viewer = Harness.account()
        Session.api.shareAdd(folder.id, viewer, "viewer")
        Harness.signIn(viewer)

        val a = tap(e, EditorActivity::class.java)
        val editor = a.findViewById<EditText>(R.id.editor)
        Harness.waitFor { editor.isShown }
        assertEquals("look only", editor.text.toString())
        // The text is not focusable, so it cannot be typed into. Save and Undo are absent rather
        // than disabled, so item() returns null for both.
        assertFalse(editor.isFocusable)
        assertEquals(a.getString(R.string.editor_view_only), a.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        assertEquals(null, item(a, R.string.editor_save))
        assertEquals(null, item(a, R.string.editor_undo))
    }

    // ---- PDF viewer ------------------------------------------------------------------------

    private fun twoPages() = ByteArrayOutputStream().also { out ->
        PDDocument().use { d -> repeat(2) { d.addPage(PDPage(PDRectangle(300f, 400f))) }; d.save(out) }
    }.toByteArray()

    /**
     * Sends a single-pointer event stamped with the current uptime and recycles it after dispatch.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val ev = MotionEvent.obtain(now, now, action, x, y, 0)
        v.dispatchTouchEvent(ev)
        ev.recycle()
    }

    /** The tool button labelled [label] in the annotation row. */
    private fun button(a: PdfActivity, label: Int): ViewGroup = a.findViewById<ViewGroup>(R.id.toolRow).let { row ->
        (0 until row.childCount).map { row.getChildAt(it) as ViewGroup }.first { it.contentDescription == a.getString(label) }
    }

    /**
     * Clicks the tool button whose content description matches label; button() fails if no button
     * matches.
     */
    private fun tool(a: PdfActivity, label: Int) = button(a, label).performClick()

    /** The first view of type [T] under [v]. */
    private fun <T : View> find(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), type) } }

    @Test
    fun pdfMarksAreUndoneRedoneAndSavedIntoTheirPage() {
        val original = twoPages()
        val e = upload("form.pdf", original)
        val a = tap(e, PdfActivity::class.java)
        val thumbs = a.findViewById<RecyclerView>(R.id.thumbs)
        // The thumbnail strip lists both pages once the document is open.
        Harness.waitFor { thumbs.adapter?.itemCount == 2 }
        val page = a.findViewById<PdfPageView>(R.id.page)
        Harness.waitFor { page.bitmap != null && page.width > 0 }
        // The page size is in PDF points, 300 by 400, as twoPages made it.
        assertEquals(300f to 400f, page.pageW to page.pageH)

        // Jump to page 2 and back.
        click(a, R.string.pdf_jump)
        val jump = dialog() as AlertDialog
        // The typed page number is 1-based while page.page is 0-based, so entering 2 gives 1.
        jump.findViewById<EditText>(R.id.inputEdit)!!.setText("2")
        press(jump, DialogInterface.BUTTON_POSITIVE)
        assertEquals(1, page.page)
        Harness.waitFor { thumbs.findViewHolderForAdapterPosition(0) != null }
        // Tapping the first thumbnail returns to page index 0.
        thumbs.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(0, page.page)

        // A pen stroke across the middle, then a text note above it.
        click(a, R.string.pdf_annotate)
        // The colour dot follows the tool: the highlighter's colour while it is on, else the pen's.
        val dot = button(a, R.string.pdf_color).getChildAt(0) as ImageView
        // The colour dot's tint follows the tool: after Highlight it shows highlightColor, and
        // after Pen and Color it shows the new penColor.
        tool(a, R.string.pdf_highlight)
        assertEquals(page.highlightColor, dot.imageTintList!!.defaultColor)
        tool(a, R.string.pdf_pen)
        tool(a, R.string.pdf_color)
        assertEquals(0xFF0B1B3A.toInt(), page.penColor)
        assertEquals(page.penColor, dot.imageTintList!!.defaultColor)
        val w = page.width.toFloat(); val h = page.height.toFloat()
        // The stroke runs across the middle height from 35% to 65% of the width: eight moves of
        // 3.75% take x from 0.35 to 0.65.
        touch(page, MotionEvent.ACTION_DOWN, w * 0.35f, h / 2)
        for (i in 1..8) touch(page, MotionEvent.ACTION_MOVE, w * (0.35f + i * 0.0375f), h / 2)
        touch(page, MotionEvent.ACTION_UP, w * 0.65f, h / 2)
        tool(a, R.string.pdf_text)
        // A tap at 30% of the height with Text selected asks for a note.
        touch(page, MotionEvent.ACTION_DOWN, w / 2, h * 0.3f)
        touch(page, MotionEvent.ACTION_UP, w / 2, h * 0.3f)
        // Idling for a second runs delayed posted work before the note dialog is looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val note = dialog() as AlertDialog
        assertTrue(shows(note, a.getString(R.string.pdf_text)))
        find(note.window!!.decorView, EditText::class.java)!!.setText("Approved")
        press(note, DialogInterface.BUTTON_POSITIVE)
        // marks(0) are page 0's marks in the order they were made: the ink stroke, then the text.
        val marks = page.annotations!!.marks(0)
        assertEquals(listOf(Mark.Ink::class, Mark.Text::class), marks.map { it::class })
        assertEquals(0xFF0B1B3A.toInt(), (marks[0] as Mark.Ink).color)
        // A bullet in front of the title flags unsaved marks.
        assertTrue(a.findViewById<MaterialToolbar>(R.id.toolbar).title!!.startsWith("• "))

        // Undo empties the marks and hides Save; redo brings both back.
        tool(a, R.string.editor_undo); tool(a, R.string.editor_undo)
        // Two undos remove both marks, and with nothing to save the Save item is hidden.
        assertTrue(page.annotations!!.isEmpty())
        assertEquals(null, item(a, R.string.editor_save))
        tool(a, R.string.editor_redo); tool(a, R.string.editor_redo)
        assertEquals(2, page.annotations!!.count)

        click(a, R.string.editor_save)
        val ask = dialog() as AlertDialog
        // Item 0 of the save choices leads to a new version, as the version count of 2 confirms.
        ask.listView.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()
        Harness.waitFor(30) { shows(dialog(), a.getString(R.string.pdf_saved_version)) }
        assertEquals(2, versions("/form.pdf"))
        // Once saved, the marks leave the page's pending list.
        assertTrue(page.annotations!!.isEmpty())

        // The saved file has both pages; page 1 carries the stroke and the note, where they were drawn.
        val saved = Loader.loadPDF(Harness.server.bytes(e.id)!!)
        val before = Loader.loadPDF(original)
        assertEquals(2, saved.numberOfPages)
        val now = PDFRenderer(saved).renderImage(0)
        val then = PDFRenderer(before).renderImage(0)
        val ink = (marks[0] as Mark.Ink).points
        // Mark coordinates are fractions of the page. Multiplying by 300 and 400 gives a pixel in
        // PDFRenderer's default rendering, which has one pixel per point.
        val x = (ink[ink.size / 2 - 1] * 300).toInt(); val y = (ink[ink.size / 2] * 400).toInt()
        // White on the original and not white on the saved page shows the stroke was written into
        // page 1 where it was drawn.
        assertEquals(0xFFFFFF, then.getRGB(x, y) and 0xFFFFFF)
        assertNotEquals(0xFFFFFF, now.getRGB(x, y) and 0xFFFFFF)
        val text = marks[1] as Mark.Text
        val tx = (text.x * 300).toInt(); val ty = (text.y * 400).toInt()
        // Any non-white pixel in a 60x14 box from the note's anchor shows that the note text was
        // drawn.
        assertTrue((tx until tx + 60).any { px -> (ty until ty + 14).any { py -> now.getRGB(px, py) and 0xFFFFFF != 0xFFFFFF } })
        // A pixel near the bottom-left corner, far from both marks, stays white.
        assertEquals(0xFFFFFF, now.getRGB(5, 395) and 0xFFFFFF)
        saved.close(); before.close()
    }

    @Test
    fun pdfSignatureIsDrawnOncePlacedWhereTappedAndErased() {
        val a = tap(upload("contract.pdf", twoPages()), PdfActivity::class.java)
        val page = a.findViewById<PdfPageView>(R.id.page)
        Harness.waitFor { page.bitmap != null && page.width > 0 }
        click(a, R.string.pdf_annotate)
        tool(a, R.string.pdf_sign)
        val draw = dialog()
        assertTrue(shows(draw, a.getString(R.string.pdf_sign_draw)))
        // Use on an empty pad keeps the dialog open.
        press(draw, DialogInterface.BUTTON_POSITIVE)
        assertTrue(draw!!.isShowing)
        // The signature pad is found by type inside the dialog's views.
        val pad = find(draw.window!!.decorView, SignaturePad::class.java)!!
        // A small V-shaped stroke gives the pad ink, after which Use closes the dialog and
        // switches the tool to sign.
        touch(pad, MotionEvent.ACTION_DOWN, 10f, 40f)
        touch(pad, MotionEvent.ACTION_MOVE, 60f, 10f)
        touch(pad, MotionEvent.ACTION_UP, 110f, 40f)
        press(draw, DialogInterface.BUTTON_POSITIVE)
        assertFalse(draw.isShowing)
        assertEquals("sign", page.tool)

        val w = page.width.toFloat(); val h = page.height.toFloat()
        touch(page, MotionEvent.ACTION_DOWN, w / 2, h / 2)
        touch(page, MotionEvent.ACTION_UP, w / 2, h / 2)
        // Idling for a second lets delayed posted work finish placing the signature.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val sign = page.annotations!!.marks(0).single() as Mark.Sign
        // The signature is centred on the tap: its centre x, as a page fraction, lies within 0.02
        // of 0.5.
        assertEquals(0.5f, sign.x + sign.w / 2, 0.02f)

        // Erasing the only mark leaves nothing unsaved, so leaving does not ask.
        tool(a, R.string.pdf_eraser)
        // The eraser tap lands where the signature was placed.
        touch(page, MotionEvent.ACTION_DOWN, w / 2, h / 2)
        touch(page, MotionEvent.ACTION_UP, w / 2, h / 2)
        assertTrue(page.annotations!!.isEmpty())
        a.onBackPressedDispatcher.onBackPressed()
        // With no marks left, back finishes the screen without asking.
        assertTrue(a.isFinishing)
    }

    // ---- editing in another app ------------------------------------------------------------

    @Test
    fun officeFileChangedInAnotherAppGoesBackAsAVersion() {
        val e = upload("report.docx", "first draft".toByteArray())
        // The controller is kept so that pause().resume() can stand for coming back from the other
        // app.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        FileActions.edit(main, e)
        var chooser: Intent? = null
        // The chooser arrives asynchronously, so the test waits for it and keeps the intent.
        Harness.waitFor { shadowOf(main).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        // The wrapped intent carries a content URI with write permission, so the chosen app can
        // write into the copy.
        @Suppress("DEPRECATION") val handed = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content", handed.data!!.scheme)
        assertTrue(handed.flags and Intent.FLAG_GRANT_WRITE_URI_PERMISSION != 0)
        // The working copy lives at filesDir/edit/<entry id>/<name>.
        val copy = File(main.filesDir, "edit/${e.id}/report.docx")
        assertEquals("first draft", copy.readText())

        // Back unchanged: nothing is offered or uploaded.
        screen.pause().resume()
        // An unchanged copy offers nothing on return.
        assertFalse(shows(dialog(), main.getString(R.string.edit_back_title)))

        // Back changed: the copy goes up as a new version and the user is told.
        copy.writeText("second draft, longer")
        // Changed content makes the next resume offer to send the copy back.
        screen.pause().resume()
        assertTrue(shows(dialog(), main.getString(R.string.edit_back_title)))
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        Harness.waitFor { shows(dialog(), main.getString(R.string.edit_back_done, "report.docx")) }
        // The server now holds the edited text as a second version of the same entry.
        assertEquals("second draft, longer", String(Harness.server.bytes(e.id)!!))
        assertEquals(2, versions("/report.docx"))
        dialog()!!.dismiss()
        screen.pause().resume()
        // After the upload, a further resume asks nothing, so the uploaded state of the copy is
        // remembered.
        assertFalse(shows(dialog(), main.getString(R.string.edit_back_title)))
    }
}
