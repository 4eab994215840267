/*
 * Shows a PDF entry page by page, lets the user draw marks over it, and uploads a flattened copy.
 * Loading first downloads the file into a per-entry cache file and looks up where it lives and
 * whether it is writable. It then opens a PdfRenderer on the single-thread pool: opening pages,
 * rendering, closing and writing all run there, and results are posted back to the main thread.
 * Page changes go through go(), which shows any cached thumbnail at once and asks render() for a
 * sharp bitmap, discarding outdated requests by sequence number. Marks live in one Annotations
 * object shared with the page view, and saving rewrites every page as an image with the marks on
 * top before reopening the result.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.text.InputType
import android.util.LruCache
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.R
import com.welmelix.app.core.Annotations
import com.welmelix.app.core.Downloader
import com.welmelix.app.core.Entry
import com.welmelix.app.core.FileSource
import com.welmelix.app.core.Mark
import com.welmelix.app.core.Root
import com.welmelix.app.core.SaveResult
import com.welmelix.app.core.Signature
import com.welmelix.app.core.VersionSaver
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Viewer for reading, annotating and signing PDFs. The page is rendered locally and the
 * marks lie in a vector layer on top of it. On saving, each page becomes a sharp image with
 * the drawings on top, sent as a new version, a copy or a file of its own.
 */
class PdfActivity : AppCompatActivity() {

    /**
     * The file being shown. After a save it is replaced by the uploaded entry, so later saves, the
     * title and the cache name follow the new file.
     */
    private lateinit var entry: Entry
    /**
     * Location of the entry, filled in by load() only if the lookup succeeds; while it stays null,
     * canWrite stays false and saving offers only the "mine" option.
     */
    private var root: Root? = null
    /**
     * Folder id from the location lookup, used as the destination for version and copy saves; it
     * is reset to 0L after a save into the "p" root.
     */
    private var parent = 0L
    /**
     * Chooses which save options askSave() offers and is passed to the details action.
     */
    private var canWrite = false

    private lateinit var toolbar: MaterialToolbar
    /**
     * Custom page view that draws the page bitmap and the shared Annotations, and reports gestures
     * through the callbacks set in onCreate.
     */
    private lateinit var view: PdfPageView
    private lateinit var tools: View
    private lateinit var toolRow: LinearLayout
    private lateinit var thumbs: RecyclerView
    private lateinit var badge: TextView

    /**
     * Opened and closed only inside tasks on pool; the fields are assigned on the main thread once
     * a new renderer has finished opening.
     */
    private var fd: ParcelFileDescriptor? = null
    private var renderer: PdfRenderer? = null
    private var file: File? = null
    /**
     * Width and height of every page in PDF units, read once when the file opens. Its size is the
     * page count used by go(), the adapter and the menu; while it is empty, go() does nothing.
     */
    private var sizes: List<Pair<Float, Float>> = emptyList()
    /**
     * Index of the page on screen. It survives a reopen and is clamped to the new page count.
     */
    private var current = 0

    /**
     * Marks for all pages. The view holds this same instance, so replacing it requires calling
     * view.setAnnotations again.
     */
    private var annotations = Annotations()
    /**
     * Value of annotations.changes at the last save. Comparing against it tells whether anything
     * changed since then.
     */
    private var savedChanges = 0
    /**
     * Set for the whole save, from the progress dialog until success or failure, so askSave()
     * cannot start a second save.
     */
    private var busySaving = false
    /**
     * Unsaved only when the change counter moved since the last save and at least one mark exists.
     * With changes 5 and savedChanges 5 the document is clean; one more stroke makes it 6 and
     * dirty, but removing every mark counts as clean again.
     */
    private val dirty get() = annotations.changes != savedChanges && !annotations.isEmpty()

    /** All work on the PDF file happens here — never on the main thread. */
    private val pool = Executors.newSingleThreadExecutor()

    /**
     * Carries results from pool tasks back to the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Only the latest render request counts: older ones (another page or zoom) are dropped. */
    private val renderSeq = AtomicInteger(0)
    /**
     * Thumbnails keyed by page index. sizeOf returns bytes, so the limit is an eighth of the heap
     * ceiling; a 256 MB ceiling lets it hold about 32 MB. go() also uses an entry as an instant
     * low-resolution placeholder.
     */
    private val thumbCache = object : LruCache<Int, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: Int, value: Bitmap) = value.byteCount
    }

    /**
     * Only buttons with a non-empty id are stored here, so tool() can highlight the selected one.
     */
    private val toolButtons = HashMap<String, View>()
    /**
     * Icon of the colour button, tinted by showColor() with the active colour.
     */
    private var colorDot: View? = null
    /**
     * Annotation mode is read from the tool panel's visibility rather than kept in a separate
     * flag.
     */
    private val annotating get() = tools.visibility == View.VISIBLE
    /**
     * A single instance, so go() can cancel the pending hide before posting it again.
     */
    private val hideBadge = Runnable { badge.visibility = View.GONE }

    /**
     * Palettes that nextColor() walks through in order. A colour missing from the list gives
     * indexOf -1, so the walk restarts at the first entry.
     */
    private val penColors = intArrayOf(0xFF0047C2.toInt(), 0xFF0B1B3A.toInt(), 0xFFC8281E.toInt(), 0xFF0E8A5F.toInt())
    private val markColors = intArrayOf(0xFFF5C518.toInt(), 0xFF7BE07B.toInt(), 0xFFFF8FC8.toInt(), 0xFF7FC4FF.toInt())

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // Without a session there is nothing to fetch, so the screen closes before inflating its
        // layout.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_pdf)

        // The entry arrives as JSON in the "entry" extra written by intent(). A missing extra
        // becomes an empty object, and any parse failure closes the screen.
        entry = try {
            Entry.from(JSONObject(intent.getStringExtra("entry") ?: "{}"))
        } catch (e: Exception) { finish(); return }

        toolbar = findViewById(R.id.toolbar)
        view = findViewById(R.id.page)
        tools = findViewById(R.id.tools)
        toolRow = findViewById(R.id.toolRow)
        thumbs = findViewById(R.id.thumbs)
        badge = findViewById(R.id.pageBadge)
        toolbar.title = entry.name
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { leave() }
        // Pads the toolbar below the status bar and cutout. The bottom inset goes to whichever
        // bottom panel is visible: the thumbnail strip becomes 96 dp plus the inset, and the tool
        // row takes the inset only when the strip is hidden. annotate() and onTap request insets
        // again after switching panels, so this listener runs again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.pdfRoot)) { _, w ->
            val sb = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            toolbar.setPadding(sb.left, sb.top, sb.right, toolbar.paddingBottom)
            thumbs.setPadding(sb.left + Ui.dp(this, 8), thumbs.paddingTop, sb.right + Ui.dp(this, 8), sb.bottom)
            thumbs.layoutParams.height = Ui.dp(this, 96) + sb.bottom
            tools.setPadding(sb.left, tools.paddingTop, sb.right, if (thumbs.visibility == View.VISIBLE) 0 else sb.bottom)
            w
        }

        // Back follows the same path as the toolbar arrow, so unsaved marks trigger the leave
        // prompt.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = leave()
        })

        // Shares the live Annotations with the view; strokes drawn there change the same object
        // that save() later writes.
        view.annotations = annotations
        // A swipe moves by a page delta. go() clamps the result, so swiping past either end leaves
        // the page unchanged.
        view.onSwipe = { delta -> go(current + delta) }
        // When zoom needs more detail, the view asks for the current page at a new pixel width;
        // render() caps it.
        view.onNeedSharper = { w -> render(current, w) }
        // A tap toggles the page strip and requests insets again, so the tool row's bottom padding
        // follows the change.
        view.onTap = { thumbs.visibility = if (thumbs.visibility == View.VISIBLE) View.GONE else View.VISIBLE; ViewCompat.requestApplyInsets(thumbs) }
        view.onChanged = { changed() }
        view.onPlace = { type, x, y -> place(type, x, y) }

        buildTools()
        thumbs.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Until open() completes, sizes is empty and renderer is null, which keeps the
        // page-dependent menu items hidden.
        load()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Queued before shutdown(), so it runs after every task already waiting on the pool, and
        // shutdown() still lets it finish.
        pool.execute { // closes on the same thread that renders the pages
            try { renderer?.close(); fd?.close() } catch (_: Exception) {}
        }
        pool.shutdown()
    }

    // ---- open ------------------------------------------------------------------

    private fun load() {
        val cache = File(cacheDir, "preview")
        // The cache name joins the entry id with the first ten hash characters, so a new version
        // of the same file gets a new name; for example, id 42 with hash abcdef0123456789 gives
        // 42_abcdef0123.pdf.
        val dest = File(cache, "${entry.id}_${entry.hash.take(10)}.pdf")
        // The value returned by the first block reaches the trailing block as place; errors go to
        // fail() instead.
        Ui.io(this, this, {
            // The location lookup is optional. If it throws, the file still opens, but without
            // root, parent or write access.
            val place = try { VersionSaver.place(Session.api, entry.id) } catch (_: Exception) { null }
            // A cached copy is reused only when its length equals the entry's byte count.
            // Otherwise every file for this id is deleted first, so older versions do not
            // accumulate, and the file is downloaded again.
            if (!(dest.exists() && dest.length() == entry.bytes)) {
                dest.parentFile?.listFiles()?.forEach { old ->
                    if (old.name.startsWith("${entry.id}_")) old.delete()
                }
                Downloader(Session.api).download(entry.id, dest, entry.bytes, entry.hash)
            }
            place
        }, { fail(Ui.text(this@PdfActivity, it)) }) { place ->
            place?.let { root = it.root; parent = it.entry.parent; canWrite = it.root.canWrite }
            open(dest)
        }
    }

    private fun open(f: File) {
        // PdfRenderer allows only one open page at a time, and each page must be closed, hence the
        // use blocks. All page sizes are measured up front, so later page changes need no renderer
        // access to lay out a page.
        pool.execute {
            var opened: ParcelFileDescriptor? = null
            try {
                renderer?.close(); fd?.close()
                val pd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY).also { opened = it }
                val r = PdfRenderer(pd)
                val sz = (0 until r.pageCount).map { r.openPage(it).use { p -> p.width.toFloat() to p.height.toFloat() } }
                main.post {
                    // If the activity is finishing, the new renderer is closed, not assigned.
                    if (isFinishing) { r.close(); pd.close(); return@post }
                    fd = pd; renderer = r; file = f; sizes = sz
                    // Cached thumbnails belong to the previous file, so they are cleared before
                    // the new adapter binds.
                    thumbCache.evictAll()
                    findViewById<View>(R.id.busy).visibility = View.GONE
                    thumbs.adapter = Thumbs()
                    // The current index is kept but clamped, so after a save the same page stays
                    // on screen. force makes go() redraw even though the index did not change.
                    go(current.coerceIn(0, max(0, sz.size - 1)), force = true)
                    invalidateOptionsMenu()
                }
            } catch (e: Exception) {
                // Any failure while opening or measuring shows the same "cannot open" message in
                // place of the spinner.
                opened?.close()
                main.post { fail(getString(R.string.pdf_cannot_open)) }
            }
        }
    }

    /**
     * Replaces the spinner with a text message; used for download, lookup and open errors.
     */
    private fun fail(text: String) {
        findViewById<View>(R.id.busy).visibility = View.GONE
        findViewById<TextView>(R.id.note).apply { visibility = View.VISIBLE; this.text = text }
    }

    // ---- pages -----------------------------------------------------------------

    private fun go(page: Int, force: Boolean = false) {
        if (sizes.isEmpty()) return
        // Clamps to a valid index; page 7 in a 5-page file becomes 4. A request for the page
        // already shown is ignored unless forced.
        val p = page.coerceIn(0, sizes.size - 1)
        if (p == current && !force) return
        current = p
        val (w, h) = sizes[p]
        view.setPage(p, w, h)
        view.bitmap = thumbCache[p] // shows the cached thumbnail now; the sharp one comes later
        toolbar.subtitle = "${getString(R.string.pdf_page_of, p + 1, sizes.size)} · ${Ui.size(this, entry.bytes)}"
        badge.text = getString(R.string.pdf_page_of, p + 1, sizes.size)
        // Single-page files never show the badge.
        badge.visibility = if (sizes.size > 1) View.VISIBLE else View.GONE
        // Each page change restarts the 1800 ms timer, so the badge hides 1.8 s after the last
        // change.
        badge.removeCallbacks(hideBadge); badge.postDelayed(hideBadge, 1800)
        // Rebinding every cell moves the highlight frame to the new page.
        thumbs.adapter?.notifyDataSetChanged()
        thumbs.scrollToPosition(p)
        // Deferred to the view's message queue, so the render request is made after the calls
        // above have been handled.
        view.post { render(p, view.shownWidth()) }
    }

    /** Renders the page into a bitmap at the asked (capped) width. Repeated when the user zooms. */
    private fun render(p: Int, widthPx: Int) {
        val r = renderer ?: return
        // Width is kept between 64 px and the smaller of three view widths and 3200 px. With a
        // 1080 px wide view, a request for 5000 gives 3200 and a request for 2000 stays 2000.
        val w = widthPx.coerceIn(64, min(max(view.width, 1) * 3, 3200))
        // Each call takes a new number. A task whose number is no longer the latest quits before
        // rendering, and a late result is recycled instead of shown.
        val seq = renderSeq.incrementAndGet()
        pool.execute {
            if (seq != renderSeq.get()) return@execute // a newer request is already there
            var bmp: Bitmap? = null
            try {
                // The thumbnail adapter locks on the same renderer, so the two never render a page
                // at the same time.
                synchronized(r) { // the renderer opens one page at a time
                    r.openPage(p).use { page ->
                        val b = Bitmap.createBitmap(w, max((w.toFloat() * page.height / page.width).toInt(), 1), Bitmap.Config.ARGB_8888)
                        // Page areas with no background would otherwise render transparent, so the
                        // bitmap starts white.
                        b.eraseColor(Color.WHITE)
                        page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bmp = b
                    }
                }
            } catch (_: Throwable) {}
            val out = bmp
            main.post {
                // The bitmap is shown only if that page is still current and no newer request
                // exists; otherwise it is recycled immediately.
                if (out != null && p == current && seq == renderSeq.get()) view.bitmap = out else out?.recycle()
            }
        }
    }

    // ---- annotate --------------------------------------------------------------

    private fun buildTools() {
        // Builds one button with the icon above the label. Buttons with an empty id are plain
        // actions and are not tracked as selectable tools.
        fun add(id: String, icon: Int, label: Int, onClick: () -> Unit): View {
            val b = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(Ui.dp(this@PdfActivity, 10), Ui.dp(this@PdfActivity, 4), Ui.dp(this@PdfActivity, 10), Ui.dp(this@PdfActivity, 4))
                minimumWidth = Ui.dp(this@PdfActivity, 58)
            }
            b.addView(ImageView(this).apply { setImageResource(icon); imageTintList = ColorStateList.valueOf(Color.WHITE) },
                LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)))
            b.addView(TextView(this).apply { setText(label); setTextColor(0xE6FFFFFF.toInt()); textSize = 11f; setPadding(0, Ui.dp(this@PdfActivity, 3), 0, 0) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            b.contentDescription = getString(label)
            b.setBackgroundResource(R.drawable.bg_tool)
            b.setOnClickListener { onClick() }
            toolRow.addView(b, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = Ui.dp(this@PdfActivity, 2) })
            if (id.isNotEmpty()) toolButtons[id] = b
            return b
        }
        add("pen", R.drawable.ic_pen, R.string.pdf_pen) { tool("pen") }
        add("highlighter", R.drawable.ic_highlighter, R.string.pdf_highlight) { tool("highlighter") }
        add("text", R.drawable.ic_text, R.string.pdf_text) { tool("text") }
        add("sign", R.drawable.ic_signature, R.string.pdf_sign) { signTool() }
        add("eraser", R.drawable.ic_eraser, R.string.pdf_eraser) { tool("eraser") }
        // Keeps the colour button's icon, its first child, so showColor() can tint it.
        colorDot = add("", R.drawable.ic_filter, R.string.pdf_color) { nextColor() }.let { (it as LinearLayout).getChildAt(0) }
        // Undo and redo refresh the screen only when they actually changed something.
        add("", R.drawable.ic_undo, R.string.editor_undo) { if (annotations.undo()) changed() }
        add("", R.drawable.ic_redo, R.string.editor_redo) { if (annotations.redo()) changed() }
        // Done leaves annotation mode, which also switches off the active tool.
        add("", R.drawable.ic_check, R.string.pdf_done) { annotate(false) }
        showColor()
    }

    private fun tool(t: String) {
        // Tapping the active tool again clears it to "". Every registered button is then updated
        // from view.tool, so at most one appears selected.
        view.tool = if (view.tool == t) "" else t
        toolButtons.forEach { (id, b) -> b.isSelected = id == view.tool }
        showColor()
        if (view.tool == "text") Ui.snack(view, getString(R.string.pdf_text_hint))
    }

    private fun signTool() {
        // The signature is stored as JSON in Session. A missing or unreadable value counts as
        // none: the user draws one first, and the tool turns on only after it is saved.
        val saved = Signature.fromJson(try { JSONObject(Session.signature) } catch (_: Exception) { null })
        if (saved == null) { drawSignature { tool("sign"); Ui.snack(view, getString(R.string.pdf_sign_hint)) }; return }
        if (view.tool == "sign") { tool("sign"); return } // second tap: toggles off
        tool("sign")
        // The snackbar action lets the user replace the stored signature while the tool stays on.
        Ui.snack(view, getString(R.string.pdf_sign_hint), R.string.pdf_sign_new) { drawSignature {} }
    }

    private fun drawSignature(done: () -> Unit) {
        val pad = SignaturePad(this)
        val holder = FrameLayout(this).apply {
            setPadding(Ui.dp(this@PdfActivity, 20), Ui.dp(this@PdfActivity, 8), Ui.dp(this@PdfActivity, 20), 0)
            addView(pad, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(this@PdfActivity, 180)))
        }
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_sign_draw).setView(holder)
            .setPositiveButton(R.string.pdf_sign_use, null)
            .setNeutralButton(R.string.pdf_sign_clear, null)
            .setNegativeButton(R.string.cancel, null).show()
        // Clear must not close the dialog: overridden after show.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { pad.clear() }
        // Use keeps the dialog open when the pad yields no signature. Otherwise the new JSON
        // replaces the stored one before done runs.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val sig = Signature.fromPad(pad.strokes)
            if (sig == null) { Ui.snack(holder, getString(R.string.pdf_sign_empty)); return@setOnClickListener }
            Session.signature = sig.toJson().toString()
            dialog.dismiss(); done()
        }
    }

    private fun nextColor() {
        // Cycles the palette of the active tool: the highlighter changes the highlight colour, and
        // any other tool changes the pen colour. From index 3 of 4, (3+1) % 4 = 0 wraps to the
        // first colour.
        if (view.tool == "highlighter") view.highlightColor = markColors[(markColors.indexOf(view.highlightColor) + 1) % markColors.size]
        else view.penColor = penColors[(penColors.indexOf(view.penColor) + 1) % penColors.size]
        showColor()
    }

    private fun showColor() {
        // The dot shows the highlighter colour only while that tool is active, and the pen colour
        // otherwise.
        val c = if (view.tool == "highlighter") view.highlightColor else view.penColor
        colorDot?.let { (it as? ImageView)?.imageTintList = ColorStateList.valueOf(c) }
    }

    /** A tap with a “place something” tool: places it at the point, at a sensible size. */
    private fun place(type: String, x: Float, y: Float) {
        // x and y are fractions of the page from 0 to 1. A tap that arrives before the page sizes
        // are known is ignored.
        val (pw, ph) = sizes.getOrNull(current) ?: return
        if (type == "sign") {
            val sig = Signature.fromJson(try { JSONObject(Session.signature) } catch (_: Exception) { null }) ?: return
            val w = 0.3f
            // The signature spans 30% of the page width, and its height is converted through the
            // page shape. An aspect of 0.4 on a 612×792 page gives 0.3·0.4·612/792 ≈ 0.093.
            val h = w * sig.aspect * pw / ph
            // Centred on the tap, then pushed inside the page; a tap at x = 0.95 gives 0.8, so the
            // right edge lands exactly at 1.0.
            val nx = (x - w / 2).coerceIn(0f, 1 - w)
            // max(0f, …) keeps the range valid even if the signature is taller than the page.
            val ny = (y - h / 2).coerceIn(0f, max(0f, 1 - h))
            annotations.add(current, Mark.Sign(nx, ny, w, sig, view.penColor)); changed()
        } else {
            val edit = EditText(this).apply {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                minLines = 2; hint = getString(R.string.pdf_text_type)
            }
            val wrap = FrameLayout(this).apply {
                setPadding(Ui.dp(this@PdfActivity, 20), Ui.dp(this@PdfActivity, 8), Ui.dp(this@PdfActivity, 20), 0); addView(edit)
            }
            MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_text).setView(wrap)
                .setPositiveButton(R.string.pdf_text_add) { _, _ ->
                    val t = edit.text.toString().trimEnd()
                    // Trailing whitespace is dropped and blank input adds nothing. The text is
                    // anchored at the tap point in the pen colour.
                    if (t.isNotEmpty()) { annotations.add(current, Mark.Text(x, y, t, 0.024f, view.penColor)); changed() }
                }
                .setNegativeButton(R.string.cancel, null).show()
            edit.requestFocus()
        }
    }

    /**
     * Shared refresh after any mark change: redraws the page and updates the menu, where Save
     * appears only when dirty. A bullet prefixes the title while changes are unsaved.
     */
    private fun changed() {
        view.invalidate(); invalidateOptionsMenu()
        toolbar.title = (if (dirty) "• " else "") + entry.name
    }

    private fun annotate(on: Boolean) {
        // The tool row and the page strip alternate; only one of them is visible.
        tools.visibility = if (on) View.VISIBLE else View.GONE
        if (!on) tool(view.tool) // picking the current tool again turns it off
        thumbs.visibility = if (on) View.GONE else View.VISIBLE
        // Insets are requested again so the listener gives the bottom inset to the panel now
        // visible.
        ViewCompat.requestApplyInsets(findViewById(R.id.pdfRoot))
        invalidateOptionsMenu()
    }

    /**
     * Adapter for the page strip. Each cell is an image with a page-number label; bitmaps come
     * from thumbCache or are rendered on pool at 116 dp wide.
     */
    private inner class Thumbs : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(Ui.dp(parent.context, 58), RecyclerView.LayoutParams.MATCH_PARENT).apply {
                    setMargins(Ui.dp(parent.context, 4), Ui.dp(parent.context, 8), Ui.dp(parent.context, 4), Ui.dp(parent.context, 8))
                }
                addView(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setBackgroundColor(Color.WHITE) },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(TextView(parent.context).apply {
                    setTextColor(Color.WHITE); textSize = 11f; setBackgroundColor(0xCC0B1B3A.toInt())
                    setPadding(Ui.dp(parent.context, 5), 0, Ui.dp(parent.context, 5), 0)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun getItemCount() = sizes.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val cell = h.itemView as FrameLayout
            val img = cell.getChildAt(0) as ImageView
            val label = cell.getChildAt(1) as TextView
            label.text = (position + 1).toString()
            // Only the current page gets the highlight frame; go() rebinds all cells so it follows
            // page changes.
            cell.foreground = if (position == current) getDrawable(R.drawable.bg_thumb_on) else null
            cell.contentDescription = getString(R.string.pdf_page, position + 1)
            cell.setOnClickListener { go(position) }
            // Records which page this reused ImageView now shows, so a late render lands only if
            // the cell was not rebound to another page.
            img.tag = position
            // A cached bitmap ends the bind here; no render is queued.
            thumbCache[position]?.let { img.setImageBitmap(it); return }
            img.setImageDrawable(null)
            val r = renderer ?: return
            val w = Ui.dp(this@PdfActivity, 116)
            pool.execute {
                var bmp: Bitmap? = null
                try {
                    synchronized(r) { // the renderer opens one page at a time
                        r.openPage(position).use { page ->
                            val b = Bitmap.createBitmap(w, max((w.toFloat() * page.height / page.width).toInt(), 1), Bitmap.Config.ARGB_8888)
                            b.eraseColor(Color.WHITE)
                            page.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                            bmp = b
                        }
                    }
                } catch (_: Throwable) {}
                val out = bmp ?: return@execute
                main.post {
                    thumbCache.put(position, out)
                    if (img.tag == position) img.setImageBitmap(out)
                    // The first thumbnail to arrive also fills the main view if no bitmap has
                    // reached it yet.
                    if (position == current && view.bitmap == null) view.bitmap = out
                }
            }
        }
    }

    // ---- save ------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Items are created once. onPrepareOptionsMenu hides them according to state, and the
        // invalidateOptionsMenu calls elsewhere run it again.
        menu.add(0, M_ANNOTATE, 0, R.string.pdf_annotate).setIcon(R.drawable.ic_pen).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_SAVE, 1, R.string.editor_save).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_JUMP, 2, R.string.pdf_jump).setIcon(R.drawable.ic_pages).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, M_SHARE, 3, R.string.share)
        menu.add(0, M_OPEN, 4, R.string.open_with)
        menu.add(0, M_DETAILS, 5, R.string.details)
        for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(Color.WHITE)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Annotate shows only when a file is open and not already being annotated, Save only when
        // dirty, and Jump only for multi-page files.
        val ready = renderer != null
        menu.findItem(M_ANNOTATE)?.isVisible = ready && !annotating
        menu.findItem(M_SAVE)?.isVisible = ready && dirty
        menu.findItem(M_JUMP)?.isVisible = ready && sizes.size > 1
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            M_ANNOTATE -> annotate(true)
            M_SAVE -> askSave()
            M_JUMP -> jump()
            M_SHARE -> FileActions.share(this, entry, root)
            M_OPEN -> FileActions.open(this, entry)
            M_DETAILS -> FileActions.details(this, entry, root?.name ?: "", canWrite)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun jump() {
        Ui.prompt(this, R.string.pdf_jump, R.string.pdf_jump_hint, (current + 1).toString(), R.string.pdf_jump_go) {
            // The prompt uses 1-based numbers. Non-numeric input is ignored, and go() clamps
            // values out of range, so 0 jumps to the first page.
            it.trim().toIntOrNull()?.let { p -> go(p - 1) }
        }
    }

    /**
     * Offers version or copy when the location is writable, and otherwise only a new file of the
     * user's own ("mine"). then runs when the final saved dialog is closed; leave() uses it to
     * finish.
     */
    private fun askSave(then: (() -> Unit)? = null) {
        if (busySaving) return
        val labels = ArrayList<String>(); val modes = ArrayList<String>()
        if (canWrite) {
            labels += getString(R.string.pdf_save_version); modes += "version"
            labels += getString(R.string.pdf_save_copy); modes += "copy"
        } else {
            labels += getString(R.string.pdf_save_mine); modes += "mine"
        }
        MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_save_title)
            .setItems(labels.toTypedArray()) { _, i -> save(modes[i], then) }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun save(mode: String, then: (() -> Unit)?) {
        val r = renderer ?: return
        val source = file ?: return
        busySaving = true
        val progress = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null)
        val label = progress.findViewById<TextView>(R.id.progressText)
        label.text = getString(R.string.pdf_saving)
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_save_title).setView(progress).setCancelable(false).show()

        // Output goes to a timestamped file under cache/pdfsave. After a successful upload it is
        // renamed to the preview name of the resulting entry, so reopening needs no download.
        val outFile = File(File(cacheDir, "pdfsave").also { it.mkdirs() }, "annotated-${System.currentTimeMillis()}.pdf")
        val snapshot = annotations
        val pages = sizes.size
        val original = entry.name
        // Name for new files: the text before the last dot plus a translated suffix, so report.pdf
        // becomes "report (suffix).pdf".
        val name = original.substringBeforeLast('.') + " (${getString(R.string.pdf_annotated)}).pdf"

        Ui.io(this, this, {
            // get() waits for writePdf on the pool, so no page render runs in between on the
            // shared renderer.
            pool.submit(Callable { // on the renders' thread, which use the same PdfRenderer
                writePdf(r, snapshot, outFile) { page ->
                    runOnUiThread { label.text = getString(R.string.pdf_saving_page, page + 1, pages) }
                }
            }).get()
            runOnUiThread { label.text = getString(R.string.pdf_uploading) }
            val api = Session.api; val rt = root
            // "version" uploads a new version against the old hash, and the result may report
            // keptBoth. "copy" creates a file in the same folder; "mine" creates one in the "p"
            // root at folder 0.
            when (mode) {
                "version" -> VersionSaver.save(api, Session.blockSize, FileSource(outFile), rt!!.root, parent, original, entry.hash)
                "copy" -> SaveResult(VersionSaver.create(api, Session.blockSize, FileSource(outFile), rt!!.root, parent, name), false, true)
                else -> SaveResult(VersionSaver.create(api, Session.blockSize, FileSource(outFile), "p", 0L, name), false, true)
            }
        }, {
            // On failure the temporary file is deleted and saving is unlocked.
            busySaving = false; dialog.dismiss(); outFile.delete(); Ui.fail(this, it)
        }) { res ->
            busySaving = false; dialog.dismiss()
            // Increments the shared upload counter by one.
            Transfers.uploaded.postValue((Transfers.uploaded.value ?: 0) + 1)
            val text = when {
                res.keptBoth -> getString(R.string.editor_conflict_text, original, res.entry.name)
                mode == "version" -> getString(R.string.pdf_saved_version)
                else -> getString(R.string.pdf_saved_copy, res.entry.name)
            }
            // The screen then follows the saved file. A version or kept-both copy replaces entry,
            // "mine" also switches to the "p" root with write access, and "copy" shows the new
            // copy.
            if (mode == "version" || res.keptBoth) entry = res.entry
            if (mode == "mine") { root = Session.root("p"); parent = 0L; canWrite = true; entry = res.entry }
            if (mode == "copy") entry = res.entry

            val cache = File(cacheDir, "preview")
            val dest = File(cache, "${entry.id}_${entry.hash.take(10)}.pdf")
            // Moves the written file to the preview cache name of the entry now shown, so load()
            // would find it without downloading.
            outFile.renameTo(dest)
            // A fresh Annotations with savedChanges matched to its counter makes dirty false; the
            // marks now live inside the page images.
            annotations = Annotations(); savedChanges = annotations.changes
            view.annotations = annotations
            toolbar.title = entry.name
            annotate(false)
            // Opens the renamed file, or the previous file if the rename did not happen.
            open(if (dest.exists()) dest else source)

            MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_saved_title).setMessage(text)
                .setPositiveButton(R.string.close) { _, _ -> then?.invoke() }.show()
        }
    }

    /** Builds a new PDF page by page: a sharp image + the marks on top (the same vectors as the viewer). */
    private fun writePdf(r: PdfRenderer, marks: Annotations, outFile: File, progress: (Int) -> Unit) {
        val out = PdfDocument()
        try {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            for (page in 0 until r.pageCount) {
                progress(page)
                r.openPage(page).use { p ->
                    val pw = p.width; val ph = p.height
                    // Scale is at most SCALE, keeps the longer side within 4200 px and is never
                    // below 1. A 612×792 page gives min(2.5, 5.30) = 2.5 and a 1530×1980 bitmap; a
                    // 2384×3370 page gives 4200/3370 ≈ 1.25.
                    val scale = min(SCALE, 4200f / max(pw, ph)).coerceAtLeast(1f)
                    val bw = (pw * scale).toInt().coerceAtLeast(1)
                    val bh = (ph * scale).toInt().coerceAtLeast(1)
                    val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
                    bmp.eraseColor(Color.WHITE)
                    p.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    // The output page keeps the original page size, and the larger bitmap is drawn
                    // scaled down into it; the extra pixels are what keep the page sharp.
                    val info = PdfDocument.PageInfo.Builder(pw, ph, page + 1).create()
                    val pg = out.startPage(info)
                    pg.canvas.drawBitmap(bmp, null, Rect(0, 0, pw, ph), paint)
                    // Marks are drawn over the whole page rectangle with the same painter the
                    // viewer uses, so they land where they appeared on screen.
                    MarkPainter.draw(pg.canvas, marks.marks(page), 0f, 0f, pw.toFloat(), ph.toFloat())
                    out.finishPage(pg)
                    // Each page bitmap is released before the next one is made, so only one
                    // full-size bitmap exists at a time.
                    bmp.recycle()
                }
            }
            outFile.outputStream().use { out.writeTo(it) }
        } finally { out.close() }
    }

    private fun leave() {
        // A clean document closes at once. Otherwise the user chooses to save and close after the
        // saved dialog, to discard, or to stay.
        if (!dirty) { finish(); return }
        MaterialAlertDialogBuilder(this).setTitle(R.string.pdf_leave_title).setMessage(R.string.pdf_leave_text)
            .setPositiveButton(R.string.editor_save) { _, _ -> askSave { finish() } }
            .setNegativeButton(R.string.editor_discard) { _, _ -> finish() }
            .setNeutralButton(R.string.cancel, null).show()
    }

    companion object {
        /** Largest resolution factor of the pages when saving. */
        const val SCALE = 2.5f
        /**
         * Menu item ids, used both to create the items and to find them in onPrepareOptionsMenu
         * and onOptionsItemSelected.
         */
        private const val M_ANNOTATE = 1; private const val M_SAVE = 2; private const val M_JUMP = 3
        private const val M_SHARE = 4; private const val M_OPEN = 5; private const val M_DETAILS = 6
        /**
         * The entry travels as JSON text under "entry", which onCreate parses back.
         */
        fun intent(context: Context, e: Entry) =
            Intent(context, PdfActivity::class.java).putExtra("entry", e.toJson().toString())
    }
}
