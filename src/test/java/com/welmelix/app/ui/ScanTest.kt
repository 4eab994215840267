/*
 * Drives ScanActivity from the Files tab: start opens folder Docs in MainActivity, picks the scan
 * action in the add sheet and builds the ScanActivity that was started. pick answers the gallery
 * button's ACTION_GET_CONTENT request with a generated PNG and waits for the crop view; menu runs
 * toolbar items by title after checking they are visible; save fills the save dialog and returns
 * the message of the saved dialog. Native graphics mode gives real bitmap pixels, the PDF shadows
 * named in Config take the place of the platform PDF classes, and saved PDFs are read back with
 * PDFBox.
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
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.Pt
import com.welmelix.app.core.Quad
import com.welmelix.app.data.Session
import com.welmelix.stubs.ShadowPdfDocument
import com.welmelix.stubs.ShadowPdfRenderer
import com.welmelix.stubs.ShadowPdfRendererPage
import java.awt.Color
import java.awt.Polygon
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** ScanActivity as the Files tab's add sheet starts it, into an open folder, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, ShadowPdfDocument::class])
class ScanTest {
    /**
     * Both are set in start, and every helper that reads scan needs start to have run.
     */
    private lateinit var email: String
    private lateinit var scan: ScanActivity

    /** The page drawn into the test pictures: a tilted light quadrilateral, corners TL, TR, BR, BL. */
    private val page = listOf(Pt(130.0, 70.0), Pt(500.0, 95.0), Pt(480.0, 410.0), Pt(110.0, 390.0))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Signs in, opens folder Docs in the Files tab and starts the scanner from the add sheet. */
    private fun start() {
        // Docs is made in the top folder before MainActivity is built, so the first listing
        // already holds it.
        Harness.boot()
        email = Harness.signIn()
        Session.api.mkdir("p", 0L, "Docs")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.list)
        // Returns the row whose entryName reads Docs, or null while the list is not yet bound.
        fun docs() = (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.entryName).text.toString() == "Docs" }
        Harness.waitFor { docs() != null }
        // Opening Docs first makes it the open folder the scan is saved into; the fab then opens
        // the add sheet, whose rows are matched by actionLabel text.
        docs()!!.performClick()
        main.findViewById<View>(R.id.fab).performClick()
        idle()
        val body = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.sheetBody)
        (0 until body.childCount).map { body.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.actionLabel).text == main.getString(R.string.scan_document) }.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, next.component!!.className)
        // ScanActivity is built from the started intent, so whatever that intent carries reaches
        // it.
        scan = Robolectric.buildActivity(ScanActivity::class.java, next).setup().get()
    }

    /** A dark 640x480 picture, with the light [page] drawn on it when [withPage], as a PNG file. */
    private fun picture(withPage: Boolean): File {
        // The dark gray ground (40, 40, 40) against the near-white page (230, 230, 225) gives the
        // strong contrast the page is found by; without the page the picture is flat.
        val img = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color(40, 40, 40); g.fillRect(0, 0, 640, 480)
        if (withPage) {
            g.color = Color(230, 230, 225)
            g.fillPolygon(Polygon(page.map { it.x.toInt() }.toIntArray(), page.map { it.y.toInt() }.toIntArray(), 4))
        }
        g.dispose()
        // The nanoTime suffix gives each picture a new file name, so later picks never overwrite
        // earlier ones.
        return File(scan.cacheDir, "shot-${System.nanoTime()}.png").also { ImageIO.write(img, "png", it) }
    }

    /** Picks [file] through the gallery button's activity result and waits for the crop step. */
    private fun pick(file: File) {
        scan.findViewById<View>(R.id.fromGallery).performClick()
        // The gallery button must ask with ACTION_GET_CONTENT; receiveResult answers it with the
        // file's Uri as data.
        val ask = shadowOf(scan).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, ask.action)
        shadowOf(scan).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        Harness.waitFor { crop().visibility == View.VISIBLE }
    }

    private fun crop() = scan.findViewById<CropView>(R.id.crop)
    private fun title() = scan.findViewById<MaterialToolbar>(R.id.toolbar).title.toString()
    /**
     * The safe calls return null when no snackbar is on screen.
     */
    private fun snack() = scan.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** Runs the scanner's toolbar item titled [title]. */
    private fun menu(title: Int) {
        // Idling first lets pending menu changes apply; the visibility check fails the test if the
        // item is not offered at this step.
        idle()
        val m = scan.findViewById<MaterialToolbar>(R.id.toolbar).menu
        val item = (0 until m.size()).map { m.getItem(it) }.first { it.title == scan.getString(title) }
        assertTrue(item.isVisible)
        m.performIdentifierAction(item.itemId, 0)
        idle()
    }

    /** Picks a picture with the page, straightens it and waits for the pages step to show [n] pages. */
    private fun addPage(n: Int) {
        pick(picture(true))
        menu(R.string.scan_use)
        // A new page goes at the end, so it is both page n and the total, as scan_page_of with n
        // and n.
        Harness.waitFor { title() == scan.getString(R.string.scan_page_of, n, n) }
    }

    /** Fills the open save dialog (name, kind, paper) and uploads; returns the saved dialog's message. */
    private fun save(name: String, kind: Int, paper: Int = R.id.paperA4): String {
        // Choosing the kind and paper by toggle id mirrors the user's picks; the positive button
        // uploads, and the wait ends at the saved dialog's title.
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.scanName)!!.setText(name)
        d.findViewById<MaterialButtonToggleGroup>(R.id.scanKind)!!.check(kind)
        d.findViewById<MaterialButtonToggleGroup>(R.id.scanPaper)!!.check(paper)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.waitFor { dialogText(androidx.appcompat.R.id.alertTitle) == scan.getString(R.string.scan_saved_title) }
        return dialogText(android.R.id.message)
    }

    /**
     * For a missing view the text is null, which toString turns into the string null, so a
     * comparison fails instead of throwing.
     */
    private fun dialogText(id: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(id)?.text.toString()

    @Test
    fun pageIsFound_twoPagesSaveAsOnePdfInTheOpenFolder() {
        start()
        pick(picture(true))
        assertEquals(scan.getString(R.string.scan_found), snack())
        // Each detected corner must lie within 5 pixels of the drawn one, in the same TL, TR, BR,
        // BL order.
        val q = crop().quad!!
        for (i in 0 until 4) {
            assertEquals(page[i].x, q.points[i].x, 5.0)
            assertEquals(page[i].y, q.points[i].y, 5.0)
        }
        menu(R.string.scan_use)
        Harness.waitFor { title() == scan.getString(R.string.scan_page_of, 1, 1) }

        // A filter chosen on a page is remembered for the next scans.
        val chips = scan.findViewById<ChipGroup>(R.id.filters)
        (0 until chips.childCount).map { chips.getChildAt(it) }.first { it.tag == "grey" }.performClick()
        // The filter is only known to be kept once Session.scanFilter is grey and the busy view is
        // hidden.
        Harness.waitFor { Session.scanFilter == "grey" && !scan.findViewById<View>(R.id.busy).isShown }

        menu(R.string.scan_add)
        addPage(2)
        // Adjusting a page's corners replaces that page.
        menu(R.string.scan_adjust)
        menu(R.string.scan_use)
        Harness.waitFor { title() == scan.getString(R.string.scan_page_of, 2, 2) }

        menu(R.string.scan_save)
        // Kind PDF puts .pdf after the name, and the Letter choice is kept in Session.scanPaper as
        // letter.
        assertEquals(scan.getString(R.string.scan_saved_one, "Receipt.pdf"), save("Receipt", R.id.kindPdf, R.id.paperLetter))
        assertEquals("letter", Session.scanPaper)
        val node = Harness.server.find(email, "/Docs/Receipt.pdf")
        assertNotNull(node)
        Loader.loadPDF(Harness.server.bytes(node!!.id)).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            // The page is wider than tall, so the Letter sheet lies on its side.
            val box = pdf.getPage(0).mediaBox
            // At 72 points to the inch a Letter sheet is 612 by 792; 792 by 612 is the same sheet
            // turned on its side.
            assertEquals(792f to 612f, box.width to box.height)
        }

        // Open shows the saved PDF.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PdfActivity::class.java.name, shadowOf(scan).nextStartedActivity.component!!.className)
    }

    @Test
    fun leavingUnsavedAsks_savedAsJpgGivesOneFilePerPage() {
        start()
        addPage(1)
        menu(R.string.scan_add)
        addPage(2)

        // Going back with pages not saved shows the leave dialog, and its positive button leads to
        // the save dialog.
        scan.onBackPressedDispatcher.onBackPressed()
        idle()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(scan.getString(R.string.scan_leave_title), dialogText(androidx.appcompat.R.id.alertTitle))
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(scan.getString(R.string.scan_saved_many, 2), save("Notes", R.id.kindJpg))
        // Kind JPG gives one file per page, named Notes 1.jpg and Notes 2.jpg in Docs.
        for (n in 1..2) assertNotNull(Harness.server.find(email, "/Docs/Notes $n.jpg"))

        // Closing the saved dialog finishes the leave.
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(scan.isFinishing)
    }

    @Test
    fun noPageFallsBackToTheWholePicture() {
        start()
        pick(picture(false))
        assertEquals(scan.getString(R.string.scan_not_found), snack())
        val q = crop().quad!!
        // With no page found, the quad takes the picture's own corners, (0, 0) to (640, 480).
        assertEquals(listOf(Pt(0.0, 0.0), Pt(640.0, 0.0), Pt(640.0, 480.0), Pt(0.0, 480.0)), q.points)

        // Crossed corners are no page: nothing is straightened.
        crop().quad = Quad(q.tl, q.br, q.tr, q.bl)
        menu(R.string.scan_use)
        assertEquals(scan.getString(R.string.scan_bad_corners), snack())
        assertEquals(View.VISIBLE, crop().visibility)
    }
}
