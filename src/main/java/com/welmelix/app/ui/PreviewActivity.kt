/*
 * Pages through a list of files and previews each one in place: pictures (a quick thumbnail, then
 * the file itself, zoomable), video and audio (played from a local copy), text too large for the
 * editor (its first part, read-only) and docx (the paragraphs' text). Other files say there is no
 * preview. Media and docx are fetched only when their page is the one on screen, because fetching
 * shows a progress dialog; pictures and text load as soon as their page is bound.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.EditHistory
import com.welmelix.app.core.Entry
import com.welmelix.app.core.NetworkException
import com.welmelix.app.core.mapObjects
import com.welmelix.app.data.Session
import com.welmelix.app.data.Thumbs
import com.google.android.material.appbar.MaterialToolbar
import java.io.ByteArrayInputStream
import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Node

/**
 * Viewer for the files around the tapped one: swipe between them, pinch or double-tap to zoom a
 * picture, tap it to hide the toolbar.
 */
class PreviewActivity : AppCompatActivity() {

    /** The pages, in the order the caller listed them; never empty once onCreate has passed. */
    private var entries: List<Entry> = emptyList()
    /** Root id the caller named; its name joins the subtitle when this account knows it. */
    private var root = ""

    private lateinit var toolbar: MaterialToolbar
    private lateinit var pager: ViewPager2

    /**
     * Holder of the page on screen, once it is bound. Leaving it stops its player, so only one
     * page ever plays.
     */
    private var current: Page? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // Every page is fetched through the signed-in client, so without a session the screen
        // closes before inflating its layout.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_preview)

        // The tapped entry and the pages arrive as JSON written by intent(); any parse failure
        // closes the screen.
        val entry = try {
            entries = JSONArray(intent.getStringExtra("siblings") ?: "[]").mapObjects { Entry.from(it) }
            Entry.from(JSONObject(intent.getStringExtra("entry") ?: "{}"))
        } catch (e: Exception) { finish(); return }
        if (entries.none { it.id == entry.id }) entries = listOf(entry)
        root = intent.getStringExtra("root") ?: ""

        toolbar = findViewById(R.id.toolbar)
        pager = findViewById(R.id.pager)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { finish() }
        // The toolbar floats over the pages, so only it keeps clear of the status bar and cutout;
        // the text page leaves room for it with its own top padding.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.previewRoot)) { _, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            toolbar.updatePadding(left = bars.left, top = bars.top, right = bars.right)
            w
        }

        pager.adapter = Pages()
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = selected(position)
        })
        // ViewPager2 restores its page without telling the callback, so the page is kept here
        // and set again, which does.
        val start = savedInstanceState?.getInt("at") ?: entries.indexOfFirst { it.id == entry.id }
        pager.setCurrentItem(start.coerceIn(0, entries.size - 1), false)
        title(pager.currentItem)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::pager.isInitialized) outState.putInt("at", pager.currentItem)
    }

    override fun onPause() {
        super.onPause()
        // Playback does not go on behind another screen; the controls resume it.
        current?.video?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        current?.let { stop(it) }
    }

    // ---- pages ---------------------------------------------------------------

    private fun title(p: Int) {
        val e = entries.getOrNull(p) ?: return
        // Through the action bar, or the activity's label would replace it after onCreate.
        supportActionBar?.title = e.name
        // "3 of 12" only when there is more than one page.
        toolbar.subtitle = listOfNotNull(
            if (entries.size > 1) getString(R.string.viewer_count, p + 1, entries.size) else null,
            Ui.size(this, e.bytes),
            Session.root(root)?.name?.ifEmpty { null },
        ).joinToString(" · ")
    }

    private fun selected(p: Int) {
        title(p)
        val h = (pager.getChildAt(0) as? RecyclerView)?.findViewHolderForAdapterPosition(p) as? Page
        if (h === current) return
        current?.let { stop(it) }
        current = h
        // A page not bound yet starts from onBindViewHolder instead.
        h?.let { start(it) }
    }

    private inner class Page(v: View) : RecyclerView.ViewHolder(v) {
        val image: ZoomImageView = v.findViewById(R.id.pageImage)
        val busy: View = v.findViewById(R.id.pageBusy)
        val note: TextView = v.findViewById(R.id.pageNote)
        val videoBox: View = v.findViewById(R.id.videoBox)
        val video: VideoView = v.findViewById(R.id.video)
        val audioArt: View = v.findViewById(R.id.audioArt)
        val audioName: TextView = v.findViewById(R.id.audioName)
        val textBox: View = v.findViewById(R.id.textBox)
        val text: TextView = v.findViewById(R.id.text)
        val controls = MediaController(this@PreviewActivity)
        /** The entry this page shows; late results for another entry are dropped by comparing it. */
        var entry: Entry? = null
        /** Set once the local copy was asked for, so selecting the page twice fetches once. */
        var started = false
    }

    private inner class Pages : RecyclerView.Adapter<Page>() {
        override fun getItemCount() = entries.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Page(LayoutInflater.from(parent.context).inflate(R.layout.item_viewer_page, parent, false))

        override fun onBindViewHolder(h: Page, position: Int) {
            bind(h, entries[position])
            // The page on screen that was bound only now starts here; posted so the fetch dialog
            // is not shown from inside a layout pass.
            if (position == pager.currentItem) {
                current?.takeIf { it !== h }?.let { stop(it) }
                current = h
                h.itemView.post { if (current === h) start(h) }
            }
        }

        override fun onViewRecycled(h: Page) {
            if (current === h) current = null
            stop(h)
            Thumbs.cancel(h.image)
            h.entry = null
        }
    }

    private fun bind(h: Page, e: Entry) {
        h.entry = e
        h.started = false
        h.video.stopPlayback()
        h.controls.hide()
        Thumbs.cancel(h.image)
        h.image.setImageDrawable(null)
        h.image.isVisible = true
        h.image.onTap = { toolbar.isVisible = !toolbar.isVisible }
        h.videoBox.isVisible = false
        h.video.isVisible = false
        h.audioArt.isVisible = false
        h.audioName.isVisible = false
        h.textBox.isVisible = false
        h.text.text = ""
        h.busy.isVisible = false
        note(h, null)
        // The same order as FileActions.tap: kinds first, then docx by its extension.
        when {
            e.kind == "image" -> picture(h, e)
            e.kind == "video" -> {
                // The thumbnail, when the server has one, stands in until the copy is ready.
                h.videoBox.isVisible = true
                Thumbs.load(h.image, e.id, e.hash, THUMB)
            }
            e.kind == "audio" -> {
                h.videoBox.isVisible = true
                h.audioArt.isVisible = true
                h.audioName.isVisible = true
                h.audioName.text = e.name
            }
            e.kind == "text" -> text(h, e)
            // docx waits for its page to be on screen; see start().
            e.ext == "docx" -> {}
            else -> note(h, getString(R.string.no_preview))
        }
    }

    /** Fetches the local copy for a media or docx page; other pages have loaded on bind. */
    private fun start(h: Page) {
        val e = h.entry ?: return
        if (h.started || (e.kind != "video" && e.kind != "audio" && e.ext != "docx")) return
        h.started = true
        FileActions.fetch(this, e) { file ->
            // The page was recycled for another entry, or left (which stops it), meanwhile.
            if (h.entry != e || !h.started) return@fetch
            if (e.ext == "docx") docx(h, e, file) else play(h, e, file)
        }
    }

    /** Stops a media page's player; a docx page keeps what it has read. */
    private fun stop(h: Page) {
        val e = h.entry ?: return
        if (e.kind != "video" && e.kind != "audio") return
        h.video.stopPlayback()
        h.controls.hide()
        // Video goes back to its thumbnail; coming back plays again from the cached copy.
        if (e.kind == "video") h.video.isVisible = false
        h.started = false
    }

    private fun note(h: Page, text: CharSequence?) {
        h.note.text = text ?: ""
        h.note.isVisible = !text.isNullOrEmpty()
    }

    /** Shows [body] read-only in the text page, headed by [head] in italics when there is one. */
    private fun show(h: Page, body: String, head: String?) {
        val s = SpannableStringBuilder()
        if (head != null) {
            s.append(head)
            s.setSpan(StyleSpan(Typeface.ITALIC), 0, s.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.append("\n\n")
        }
        s.append(body)
        h.text.text = s
        h.textBox.isVisible = true
    }

    // ---- pictures ------------------------------------------------------------

    private fun picture(h: Page, e: Entry) {
        h.busy.isVisible = true
        var thumb = false
        // The cached thumbnail shows at once; the file itself replaces it when it arrives.
        Thumbs.load(h.image, e.id, e.hash, THUMB) { thumb = it }
        Ui.io(this, this, { decode(Session.api.fetchBytes(e.id, emptyMap())) }, {
            if (h.entry != e) return@io
            h.busy.isVisible = false
            // A thumbnail on screen is enough; the error is shown only on an empty page.
            if (!thumb) note(h, Ui.text(this, it))
        }) { bmp ->
            if (h.entry != e) return@io
            h.busy.isVisible = false
            if (bmp != null) {
                // Cancelling stops a thumbnail still loading from painting over the file.
                Thumbs.cancel(h.image)
                h.image.setImageBitmap(bmp)
            } else if (!thumb) note(h, getString(R.string.no_preview))
        }
    }

    /**
     * Decodes picture bytes at a size the screen can use, turned as the camera recorded it. The
     * picture is halved until its longer side is at most one and a half times the screen's longer
     * side; a 4000 × 3000 photo on a 2400 px screen decodes at 2000 × 1500. Null when the bytes
     * are missing or do not decode.
     */
    private fun decode(bytes: ByteArray?): Bitmap? {
        if (bytes == null) return null
        return try {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val most = max(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels) * 3 / 2
            var sample = 1
            while (max(bounds.outWidth, bounds.outHeight) / sample > most) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
            val degrees = try {
                when (ExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    else -> 0
                }
            } catch (_: Exception) { 0 }
            if (degrees == 0) bmp
            else Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        } catch (_: OutOfMemoryError) {
            // The thumbnail stays on screen instead.
            null
        }
    }

    // ---- video and audio -----------------------------------------------------

    private fun play(h: Page, e: Entry, file: File) {
        // Audio plays through the same view; the picture of a note stays over its empty surface.
        h.video.isVisible = true
        h.video.setMediaController(h.controls)
        // Audio has nothing else to touch, so its controls stay up.
        h.video.setOnPreparedListener { if (e.kind == "audio") h.controls.show(0) }
        h.video.setOnErrorListener { _, _, _ ->
            h.controls.hide()
            h.video.isVisible = false
            note(h, getString(R.string.media_cannot_play))
            // Handled here, so the platform's own error dialog does not show.
            true
        }
        h.video.setVideoURI(Uri.fromFile(file))
        h.video.start()
    }

    // ---- text ----------------------------------------------------------------

    private fun text(h: Page, e: Entry) {
        h.busy.isVisible = true
        Ui.io(this, this, { head(e) }, {
            if (h.entry != e) return@io
            h.busy.isVisible = false
            note(h, Ui.text(this, it))
        }) { (body, cut) ->
            if (h.entry != e) return@io
            h.busy.isVisible = false
            // Data that looks binary is not shown as text.
            if (body == null) note(h, getString(R.string.no_preview))
            else show(h, body, if (cut) getString(R.string.text_too_large) else null)
        }
    }

    /**
     * Reads at most the first [TEXT_HEAD] bytes of the file and decodes them as the editor would.
     * Returns the text (null when it looks binary) and whether the file goes on past what was read.
     */
    private fun head(e: Entry): Pair<String?, Boolean> {
        val c = Session.api.openFile(e.id)
        try {
            when (val code = c.responseCode) {
                200, 206 -> {}
                401 -> throw ApiException("auth", "Sign in again.", 401)
                else -> throw NetworkException("The server answered $code.")
            }
            val buf = ByteArray(TEXT_HEAD)
            var n = 0
            c.inputStream.use { ins ->
                while (n < buf.size) {
                    val r = ins.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
            }
            val cut = e.bytes > n
            // A cut can split a UTF-8 character; its leading bytes are dropped, or the whole text
            // would fail UTF-8 and be read as Latin-1.
            val end = if (cut) whole(buf, n) else n
            return EditHistory.decode(buf.copyOf(end))?.first to cut
        } finally { c.disconnect() }
    }

    // ---- docx ----------------------------------------------------------------

    private fun docx(h: Page, e: Entry, file: File) {
        h.busy.isVisible = true
        Ui.io(this, this, { paragraphs(file) }, {
            if (h.entry != e) return@io
            h.busy.isVisible = false
            note(h, Ui.text(this, it))
        }) { body ->
            if (h.entry != e) return@io
            h.busy.isVisible = false
            when {
                body == null -> note(h, getString(R.string.docx_cannot_read))
                body.isEmpty() -> note(h, getString(R.string.docx_empty))
                else -> show(h, body, getString(R.string.docx_preview))
            }
        }
    }

    companion object {
        /** Thumbnail size asked of the server for the quick version of a picture. */
        private const val THUMB = 480
        /** How much of a text file is shown: the first 256 KiB (262,144 bytes). */
        const val TEXT_HEAD = 256 * 1024
        /** Pages kept on each side of the tapped one, so the intent stays well under binder's limit. */
        private const val AROUND = 300
        private const val W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"

        /**
         * The tapped entry and its siblings travel as JSON. Folders are left out of the pages, and
         * a long list is cut to [AROUND] files either side of the tapped one. [root] is the id of
         * the root the files are in, when the caller knows it.
         */
        fun intent(context: Context, e: Entry, siblings: List<Entry>, root: String = ""): Intent {
            val files = siblings.filter { !it.dir }
            val at = files.indexOfFirst { it.id == e.id }
            val pages = if (at < 0) listOf(e)
                else files.subList(max(0, at - AROUND), min(files.size, at + AROUND + 1))
            return Intent(context, PreviewActivity::class.java)
                .putExtra("entry", e.toJson().toString())
                .putExtra("siblings", JSONArray(pages.map { it.toJson() }).toString())
                .putExtra("root", root)
        }

        /**
         * The length of the first [n] bytes of [b] without a UTF-8 character cut off at the end.
         * For "é" (C3 A9) cut after C3, this gives n - 1.
         */
        fun whole(b: ByteArray, n: Int): Int {
            var i = n - 1
            // Up to three continuation bytes (10xxxxxx) can trail a lead byte.
            while (i >= 0 && n - i <= 3 && (b[i].toInt() and 0xC0) == 0x80) i--
            if (i < 0) return n
            val lead = b[i].toInt() and 0xFF
            val need = when {
                lead >= 0xF0 -> 4
                lead >= 0xE0 -> 3
                lead >= 0xC0 -> 2
                else -> 1
            }
            return if (n - i < need) i else n
        }

        /**
         * The text of a docx: each paragraph's w:t runs joined, paragraphs with text separated by a
         * blank line. "" when no paragraph has text; null when the file is not a zip holding a
         * readable word/document.xml.
         */
        fun paragraphs(file: File): String? = try {
            ZipFile(file).use { zip ->
                val part = zip.getEntry("word/document.xml") ?: return null
                val doc = zip.getInputStream(part).use {
                    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                        .newDocumentBuilder().parse(it)
                }
                // Each run belongs to its nearest paragraph, so a text box's paragraphs inside
                // another paragraph are not counted twice.
                val texts = LinkedHashMap<Node, StringBuilder>()
                val runs = doc.getElementsByTagNameNS(W, "t")
                for (i in 0 until runs.length) {
                    val t = runs.item(i)
                    var p: Node? = t.parentNode
                    while (p != null && !(p.namespaceURI == W && p.localName == "p")) p = p.parentNode
                    if (p != null) texts.getOrPut(p) { StringBuilder() }.append(t.textContent)
                }
                texts.values.map { it.toString() }.filter { it.isNotBlank() }.joinToString("\n\n")
            }
        } catch (_: Exception) { null }
    }
}
