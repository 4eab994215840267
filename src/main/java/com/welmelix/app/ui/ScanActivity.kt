/*
 * Scans paper pages with the camera (or from the gallery) and uploads them into the folder that
 * was open, as one PDF or as one JPG per page. Each picture goes through three steps: the start
 * pane picks where it comes from, the crop step finds the page and lets the user move its corners,
 * and the pages step shows the straightened, filtered pages with their strip of thumbnails.
 * Decoding, detection, straightening, filtering and writing all run through Ui.io.
 */
package com.welmelix.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Entry
import com.welmelix.app.core.FileSource
import com.welmelix.app.core.Quad
import com.welmelix.app.core.ScanMath
import com.welmelix.app.core.VersionSaver
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.roundToInt

/** The document scanner: picture → page corners → straightened, filtered pages → upload. */
class ScanActivity : AppCompatActivity() {

    /**
     * One scanned page. [source] is the picture as decoded and [quad] its corners in source
     * pixels; [flat] is the straightened page turned [turns] quarter turns clockwise, [shown] is
     * [flat] through [filter], and [thumb] a small copy of [shown] for the strip.
     */
    private class Page(
        val source: Bitmap, val quad: Quad, var turns: Int, var filter: String,
        var flat: Bitmap, var shown: Bitmap, var thumb: Bitmap,
    )

    /** Where the upload goes: the root id and the folder id the Files tab had open. */
    private var root = ""
    private var parent = 0L
    /** The folder's name for the save dialog; the root's name until the lookup answers. */
    private var folderName = ""

    private lateinit var toolbar: MaterialToolbar
    private lateinit var busy: View
    private lateinit var start: View
    private lateinit var crop: CropView
    private lateinit var hint: View
    private lateinit var result: ImageView
    private lateinit var filterBar: View
    private lateinit var filters: ChipGroup
    private lateinit var strip: RecyclerView

    private val pages = ArrayList<Page>()
    /** Index of the page on screen in the pages step. */
    private var current = 0
    /** STEP_START, STEP_CROP or STEP_PAGES. */
    private var step = STEP_START

    /** The picture whose corners are being set, and the corners detection found in it (if any). */
    private var picture: Bitmap? = null
    private var auto: Quad? = null
    /**
     * The page the crop step writes to: -1 appends a new page, an index replaces that page
     * (retake and adjust).
     */
    private var target = -1

    /** Set while a step runs off the main thread, so taps cannot start a second one. */
    private var working = false
        set(v) { field = v; busy.visibility = if (v) View.VISIBLE else View.GONE; invalidateOptionsMenu() }
    /** Set while the filter chips are checked from code, so the listener ignores it. */
    private var binding = false
    /**
     * Bumped by every change to the pages; unsaved while it differs from [savedChanges] and any
     * page exists.
     */
    private var changes = 0
    private var savedChanges = 0
    private val dirty get() = pages.isNotEmpty() && changes != savedChanges

    /** The camera app writes its picture here, shared through the app's FileProvider. */
    private val cameraFile by lazy { File(File(cacheDir, "scan").also { it.mkdirs() }, "camera.jpg") }

    private val takePicture = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) load(Uri.fromFile(cameraFile))
    }
    private val pickPicture = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) load(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // A signed-out session closes the screen before any layout is set.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_scan)
        root = intent.getStringExtra("root") ?: ""
        parent = intent.getLongExtra("parent", 0L)
        folderName = Session.root(root)?.name ?: ""

        toolbar = findViewById(R.id.toolbar)
        busy = findViewById(R.id.busy)
        start = findViewById(R.id.start)
        crop = findViewById(R.id.crop)
        hint = findViewById(R.id.hint)
        result = findViewById(R.id.result)
        filterBar = findViewById(R.id.filterBar)
        filters = findViewById(R.id.filters)
        strip = findViewById(R.id.pages)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { back() }

        // The toolbar clears the status bar and cutout; the rest of the screen clears the sides
        // and the navigation bar.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.scanRoot)) { v, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            toolbar.updatePadding(top = bars.top)
            v.setPadding(bars.left, 0, bars.right, bars.bottom)
            w
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = back()
        })

        findViewById<View>(R.id.fromCamera).setOnClickListener { camera() }
        findViewById<View>(R.id.fromGallery).setOnClickListener { pickPicture.launch("image/*") }

        // One chip per filter; the tag holds the filter's key.
        val labels = mapOf("original" to R.string.scan_f_original, "color" to R.string.scan_f_color,
            "grey" to R.string.scan_f_grey, "bw" to R.string.scan_f_bw)
        for ((key, label) in labels) {
            filters.addView(Chip(this).apply {
                text = getString(label); tag = key; isCheckable = true; id = View.generateViewId()
            })
        }
        filters.setOnCheckedStateChangeListener { group, _ ->
            val key = group.findViewById<Chip>(group.checkedChipId)?.tag as? String ?: return@setOnCheckedStateChangeListener
            if (!binding) filter(key)
        }
        strip.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        strip.adapter = Thumbs()

        // The folder's own name, when it is not the root's top; a failed lookup keeps the root's.
        if (parent != 0L) {
            Ui.io(this, this, { VersionSaver.place(Session.api, parent).entry.name }) { folderName = it }
        }
        show(STEP_START)
    }

    // ---- steps -----------------------------------------------------------------

    private fun show(s: Int) {
        step = s
        start.visibility = if (s == STEP_START) View.VISIBLE else View.GONE
        crop.visibility = if (s == STEP_CROP) View.VISIBLE else View.GONE
        hint.visibility = crop.visibility
        val onPages = if (s == STEP_PAGES) View.VISIBLE else View.GONE
        result.visibility = onPages; filterBar.visibility = onPages; strip.visibility = onPages
        toolbar.title = when (s) {
            STEP_CROP -> getString(R.string.scan_adjust)
            STEP_PAGES -> getString(R.string.scan_page_of, current + 1, pages.size)
            else -> getString(R.string.scan_document)
        }
        if (s == STEP_PAGES) showPage()
        invalidateOptionsMenu()
    }

    /** Back within the steps: a crop or a new picture returns to the pages when there are any. */
    private fun back() {
        if (working) return
        if (step != STEP_PAGES && pages.isNotEmpty()) { picture = null; target = -1; show(STEP_PAGES); return }
        if (step == STEP_CROP) { picture = null; show(STEP_START); return }
        leave()
    }

    private fun leave() {
        if (!dirty) { finish(); return }
        MaterialAlertDialogBuilder(this).setTitle(R.string.scan_leave_title)
            .setMessage(getString(R.string.scan_leave_text, resources.getQuantityString(R.plurals.scan_pages, pages.size, pages.size)))
            .setPositiveButton(R.string.scan_save) { _, _ -> askSave { finish() } }
            .setNegativeButton(R.string.editor_discard) { _, _ -> finish() }
            .setNeutralButton(R.string.cancel, null).show()
    }

    // ---- picture -----------------------------------------------------------------

    private fun camera() {
        val uri = FileProvider.getUriForFile(this, "$packageName.files", cameraFile)
        // Without a camera app, the gallery is the only way to get a picture.
        try { takePicture.launch(uri) } catch (e: ActivityNotFoundException) { pickPicture.launch("image/*") }
    }

    /** Decodes the picture and looks for the page in it, then opens the crop step. */
    private fun load(uri: Uri) {
        working = true
        Ui.io(this, this, {
            val b = Images.decode(this, uri, MAX_SIDE) ?: throw ApiException("read", getString(R.string.scan_cannot_read))
            b to detect(b)
        }, { working = false; Ui.fail(this, it) }) { (b, found) ->
            working = false
            picture = b; auto = found
            crop.bitmap = b
            crop.quad = found ?: Quad.full(b.width, b.height)
            show(STEP_CROP)
            Ui.snack(crop, getString(if (found != null) R.string.scan_found else R.string.scan_not_found))
        }
    }

    /** The page's corners in [b]'s pixels, found on a copy at most DETECT_SIDE px long. */
    private fun detect(b: Bitmap): Quad? {
        val f = minOf(1.0, DETECT_SIDE.toDouble() / max(b.width, b.height))
        val w = max(1, (b.width * f).roundToInt()); val h = max(1, (b.height * f).roundToInt())
        val small = Bitmap.createScaledBitmap(b, w, h, true)
        val px = IntArray(w * h)
        small.getPixels(px, 0, w, 0, 0, w, h)
        if (small != b) small.recycle()
        return ScanMath.detect(px, w, h)?.quad?.scaled(b.width.toDouble() / w)
    }

    /** Straightens the picture inside the crop's corners into a page (new, retaken or adjusted). */
    private fun use() {
        val b = picture ?: return
        val q = crop.quad ?: return
        if (!q.isConvex()) { Ui.snack(crop, getString(R.string.scan_bad_corners)); return }
        val old = pages.getOrNull(target)
        val turns = old?.turns ?: 0
        val key = old?.filter ?: Session.scanFilter
        working = true
        Ui.io(this, this, {
            val flat = flatten(b, q, turns)
            val shown = filtered(flat, key)
            Page(b, q, turns, key, flat, shown, thumb(shown))
        }, { working = false; Ui.fail(this, it) }) { page ->
            working = false
            if (old != null) pages[target] = page else { pages += page; current = pages.size - 1 }
            picture = null; target = -1
            changes++
            show(STEP_PAGES)
        }
    }

    private fun flatten(b: Bitmap, q: Quad, turns: Int): Bitmap {
        val w = b.width; val h = b.height
        val px = IntArray(w * h)
        b.getPixels(px, 0, w, 0, 0, w, h)
        var (ow, oh) = ScanMath.outputSize(q)
        var out = ScanMath.warp(px, w, h, q, ow, oh)
        repeat(turns % 4) { out = ScanMath.rotate90(out, ow, oh); val t = ow; ow = oh; oh = t }
        return Bitmap.createBitmap(out, ow, oh, Bitmap.Config.ARGB_8888)
    }

    private fun filtered(flat: Bitmap, key: String): Bitmap {
        val w = flat.width; val h = flat.height
        val px = IntArray(w * h)
        flat.getPixels(px, 0, w, 0, 0, w, h)
        val out = when (key) {
            "color" -> ScanMath.enhance(px, w, h)
            "grey" -> ScanMath.toGrey(px)
            "bw" -> ScanMath.blackWhite(px, w, h)
            else -> return flat
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888)
    }

    private fun thumb(b: Bitmap): Bitmap {
        val f = minOf(1.0, THUMB_SIDE.toDouble() / max(b.width, b.height))
        return Bitmap.createScaledBitmap(b, max(1, (b.width * f).roundToInt()), max(1, (b.height * f).roundToInt()), true)
    }

    // ---- pages -----------------------------------------------------------------

    private fun showPage() {
        val p = pages.getOrNull(current) ?: return
        result.setImageBitmap(p.shown)
        toolbar.title = getString(R.string.scan_page_of, current + 1, pages.size)
        binding = true
        for (i in 0 until filters.childCount) {
            val chip = filters.getChildAt(i) as Chip
            if (chip.tag == p.filter) chip.isChecked = true
        }
        binding = false
        strip.adapter?.notifyDataSetChanged()
        strip.scrollToPosition(current)
        invalidateOptionsMenu()
    }

    private fun go(i: Int) {
        if (working || i !in pages.indices) return
        current = i
        showPage()
    }

    /** A new filter for the page on screen, remembered for the next pages. */
    private fun filter(key: String) {
        val p = pages.getOrNull(current) ?: return
        if (working || key == p.filter) return
        Session.scanFilter = key
        working = true
        Ui.io(this, this, { filtered(p.flat, key).let { it to thumb(it) } },
            { working = false; Ui.fail(this, it) }) { (shown, small) ->
            working = false
            p.filter = key; p.shown = shown; p.thumb = small
            changes++
            showPage()
        }
    }

    /** A quarter turn clockwise of the page on screen. */
    private fun rotate() {
        val p = pages.getOrNull(current) ?: return
        working = true
        Ui.io(this, this, {
            val flat = turn(p.flat)
            val shown = if (p.filter == "original") flat else turn(p.shown)
            Triple(flat, shown, thumb(shown))
        }, { working = false; Ui.fail(this, it) }) { (flat, shown, small) ->
            working = false
            p.turns = (p.turns + 1) % 4; p.flat = flat; p.shown = shown; p.thumb = small
            changes++
            showPage()
        }
    }

    private fun turn(b: Bitmap): Bitmap {
        val w = b.width; val h = b.height
        val px = IntArray(w * h)
        b.getPixels(px, 0, w, 0, 0, w, h)
        return Bitmap.createBitmap(ScanMath.rotate90(px, w, h), h, w, Bitmap.Config.ARGB_8888)
    }

    /** Moves the page on screen one place left (-1) or right (+1). */
    private fun move(by: Int) {
        val to = current + by
        if (to !in pages.indices) return
        val p = pages.removeAt(current)
        pages.add(to, p)
        current = to
        changes++
        showPage()
    }

    private fun delete() {
        Ui.confirm(this, getString(R.string.scan_delete_title), getString(R.string.scan_delete_text), R.string.delete) {
            if (current !in pages.indices) return@confirm
            pages.removeAt(current)
            current = current.coerceAtMost(pages.size - 1).coerceAtLeast(0)
            changes++
            if (pages.isEmpty()) show(STEP_START) else showPage()
        }
    }

    /** Back to the crop step for the page on screen, with the corners it was cut with. */
    private fun adjust() {
        val p = pages.getOrNull(current) ?: return
        target = current
        picture = p.source; auto = null
        crop.bitmap = p.source
        crop.quad = p.quad
        show(STEP_CROP)
    }

    /**
     * The strip of page thumbnails. Each cell is a picture with its page number; the page on
     * screen is framed.
     */
    private inner class Thumbs : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val cell = FrameLayout(parent.context).apply {
                layoutParams = RecyclerView.LayoutParams(Ui.dp(parent.context, 64), RecyclerView.LayoutParams.MATCH_PARENT).apply {
                    setMargins(Ui.dp(parent.context, 4), Ui.dp(parent.context, 8), Ui.dp(parent.context, 4), Ui.dp(parent.context, 8))
                }
                addView(ImageView(parent.context).apply { scaleType = ImageView.ScaleType.FIT_CENTER },
                    FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                addView(TextView(parent.context).apply {
                    setTextColor(Color.WHITE); textSize = 11f; setBackgroundColor(0xCC0B1B3A.toInt())
                    setPadding(Ui.dp(parent.context, 5), 0, Ui.dp(parent.context, 5), 0)
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.BOTTOM))
            }
            return object : RecyclerView.ViewHolder(cell) {}
        }

        override fun getItemCount() = pages.size
        override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
            val cell = h.itemView as FrameLayout
            (cell.getChildAt(0) as ImageView).setImageBitmap(pages[position].thumb)
            (cell.getChildAt(1) as TextView).text = (position + 1).toString()
            cell.foreground = if (position == current) getDrawable(R.drawable.bg_thumb_on) else null
            cell.contentDescription = getString(R.string.scan_page, position + 1)
            cell.setOnClickListener { go(h.bindingAdapterPosition) }
        }
    }

    // ---- menu ------------------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Items are created once; onPrepareOptionsMenu shows the ones the step needs.
        menu.add(0, M_USE, 0, R.string.scan_use).setIcon(R.drawable.ic_check).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_AUTO, 1, R.string.scan_auto)
        menu.add(0, M_WHOLE, 2, R.string.scan_whole)
        menu.add(0, M_SAVE, 3, R.string.scan_save).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_ADD, 4, R.string.scan_add).setIcon(R.drawable.ic_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, M_ROTATE, 5, R.string.scan_rotate).setIcon(R.drawable.ic_rotate).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, M_ADJUST, 6, R.string.scan_adjust).setIcon(R.drawable.ic_crop)
        menu.add(0, M_RETAKE, 7, R.string.scan_retake).setIcon(R.drawable.ic_camera)
        menu.add(0, M_LEFT, 8, R.string.scan_move_left).setIcon(R.drawable.ic_arrow_left)
        menu.add(0, M_RIGHT, 9, R.string.scan_move_right).setIcon(R.drawable.ic_arrow_right)
        menu.add(0, M_DELETE, 10, R.string.delete).setIcon(R.drawable.ic_delete)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val cropping = step == STEP_CROP
        val onPages = step == STEP_PAGES && pages.isNotEmpty()
        menu.findItem(M_USE)?.isVisible = cropping
        menu.findItem(M_AUTO)?.isVisible = cropping && auto != null
        menu.findItem(M_WHOLE)?.isVisible = cropping
        for (id in intArrayOf(M_SAVE, M_ADD, M_ROTATE, M_ADJUST, M_RETAKE, M_DELETE)) menu.findItem(id)?.isVisible = onPages
        menu.findItem(M_LEFT)?.isVisible = onPages && current > 0
        menu.findItem(M_RIGHT)?.isVisible = onPages && current < pages.size - 1
        for (i in 0 until menu.size()) menu.getItem(i).isEnabled = !working
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (working) return true
        when (item.itemId) {
            M_USE -> use()
            M_AUTO -> auto?.let { crop.quad = it }
            M_WHOLE -> picture?.let { crop.quad = Quad.full(it.width, it.height) }
            M_SAVE -> askSave()
            M_ADD -> { target = -1; show(STEP_START) }
            M_ROTATE -> rotate()
            M_ADJUST -> adjust()
            M_RETAKE -> { target = current; camera() }
            M_LEFT -> move(-1)
            M_RIGHT -> move(1)
            M_DELETE -> delete()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    // ---- save ------------------------------------------------------------------

    /** The save dialog: name, PDF (with its paper) or JPG. [then] runs when the saved dialog closes. */
    private fun askSave(then: (() -> Unit)? = null) {
        if (working || pages.isEmpty()) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_scan_save, null)
        val nameEdit = view.findViewById<EditText>(R.id.scanName)
        val kind = view.findViewById<MaterialButtonToggleGroup>(R.id.scanKind)
        val paper = view.findViewById<MaterialButtonToggleGroup>(R.id.scanPaper)
        val fallback = getString(R.string.scan_default_name, SimpleDateFormat("yyyy-MM-dd HH.mm", Locale.getDefault()).format(Date()))
        nameEdit.setText(fallback)
        paper.check(when (Session.scanPaper) { "letter" -> R.id.paperLetter; "fit" -> R.id.paperFit; else -> R.id.paperA4 })
        // Paper only matters for a PDF.
        kind.addOnButtonCheckedListener { _, _, _ ->
            paper.visibility = if (kind.checkedButtonId == R.id.kindPdf) View.VISIBLE else View.GONE
        }
        val builder = MaterialAlertDialogBuilder(this).setTitle(R.string.scan_save).setView(view)
            .setPositiveButton(R.string.scan_upload) { _, _ ->
                val pdf = kind.checkedButtonId != R.id.kindJpg
                val ext = if (pdf) ".pdf" else ".jpg"
                val name = nameEdit.text.toString().trim().removeSuffix(ext).ifEmpty { fallback }
                val size = when (paper.checkedButtonId) { R.id.paperLetter -> "letter"; R.id.paperFit -> "fit"; else -> "a4" }
                if (pdf) Session.scanPaper = size
                save(name, if (pdf) size else "", then)
            }
            .setNegativeButton(R.string.cancel, null)
        if (folderName.isNotEmpty()) builder.setMessage(getString(R.string.scan_into, folderName))
        builder.show()
    }

    /** Uploads the pages as one PDF on [paper], or as JPGs when [paper] is "". */
    private fun save(name: String, paper: String, then: (() -> Unit)?) {
        val progress = LayoutInflater.from(this).inflate(R.layout.dialog_progress, null)
        progress.findViewById<TextView>(R.id.progressText).text = getString(R.string.uploading_name, name)
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.scan_save).setView(progress).setCancelable(false).show()
        val shots = pages.map { it.shown }
        val saved = changes
        val to = root; val at = parent
        working = true
        Ui.io(this, this, {
            val api = Session.api
            if (paper.isNotEmpty()) {
                val out = File(File(cacheDir, "scan").also { it.mkdirs() }, "scan-${System.currentTimeMillis()}.pdf")
                try {
                    writePdf(shots, paper, out)
                    listOf(VersionSaver.create(api, Session.blockSize, FileSource(out), to, at, "$name.pdf"))
                } finally { out.delete() }
            } else {
                // One file per page; several pages are numbered after the name.
                shots.mapIndexed { i, b ->
                    val bytes = ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
                    val file = if (shots.size == 1) "$name.jpg" else "$name ${i + 1}.jpg"
                    VersionSaver.create(api, Session.blockSize, BytesSource(bytes), to, at, file)
                }
            }
        }, { working = false; dialog.dismiss(); Ui.fail(this, it) }) { made ->
            working = false; dialog.dismiss()
            savedChanges = saved
            Transfers.uploaded.postValue((Transfers.uploaded.value ?: 0) + 1)
            saved(made, then)
        }
    }

    private fun saved(made: List<Entry>, then: (() -> Unit)?) {
        val text = if (made.size == 1) getString(R.string.scan_saved_one, made[0].name)
            else getString(R.string.scan_saved_many, made.size)
        MaterialAlertDialogBuilder(this).setTitle(R.string.scan_saved_title).setMessage(text)
            .setPositiveButton(R.string.scan_open) { _, _ -> FileActions.tap(this, made[0], made); then?.invoke() }
            .setNegativeButton(R.string.close) { _, _ -> then?.invoke() }
            .setCancelable(false).show()
    }

    /** One PDF page per scanned page, the picture fitted on [paper] ("a4", "letter" or "fit"). */
    private fun writePdf(shots: List<Bitmap>, paper: String, out: File) {
        val doc = PdfDocument()
        try {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            shots.forEachIndexed { i, b ->
                val (pw, ph) = ScanMath.pageSize(paper, b.width, b.height)
                // A fitted page is the picture's own size, so it needs no margin.
                val r = ScanMath.fitRect(pw, ph, b.width, b.height, if (paper == "fit") 0 else PDF_MARGIN)
                val pg = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, i + 1).create())
                pg.canvas.drawBitmap(b, null, RectF(r[0].toFloat(), r[1].toFloat(), (r[0] + r[2]).toFloat(), (r[1] + r[3]).toFloat()), paint)
                doc.finishPage(pg)
            }
            out.outputStream().use { doc.writeTo(it) }
        } finally { doc.close() }
    }

    companion object {
        private const val STEP_START = 0; private const val STEP_CROP = 1; private const val STEP_PAGES = 2
        /** Longest side of a decoded picture, of the copy detection runs on, and of a thumbnail. */
        private const val MAX_SIDE = 2400
        private const val DETECT_SIDE = 640
        private const val THUMB_SIDE = 240
        private const val JPEG_QUALITY = 90
        /** Margin around the picture on A4 and Letter pages, in points (a quarter inch). */
        private const val PDF_MARGIN = 18
        private const val M_USE = 1; private const val M_AUTO = 2; private const val M_WHOLE = 3
        private const val M_SAVE = 4; private const val M_ADD = 5; private const val M_ROTATE = 6
        private const val M_ADJUST = 7; private const val M_RETAKE = 8; private const val M_LEFT = 9
        private const val M_RIGHT = 10; private const val M_DELETE = 11

        /** Scans into folder [parent] of root [root]. */
        fun intent(context: Context, root: String, parent: Long): Intent =
            Intent(context, ScanActivity::class.java).putExtra("root", root).putExtra("parent", parent)
    }
}
