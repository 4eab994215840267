/*
 * Opens one drive file as text, lets the user edit, search and undo in it, and writes the text
 * back through VersionSaver. onCreate reads the entry from the intent, wires the views and
 * watchers, then load fetches and decodes the bytes and fills the editor with applying set so the
 * history skips that text. Each later change is recorded in EditHistory, and undo and redo replay
 * it through replace. save encodes the text with the loaded byte order mark and line ending and
 * can queue one continuation in afterSave. The fields loaded, saving, savedText and dirty drive
 * the menu, the status line and leave.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.EditHistory
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Root
import com.welmelix.app.core.VersionSaver
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import com.google.android.material.appbar.MaterialToolbar
import org.json.JSONObject

/** Edits a text file and saves it back to the drive. */
class EditorActivity : AppCompatActivity() {

    /**
     * Replaced after load by the entry that VersionSaver.place returns, and after each save by
     * result.entry, so its hash is the ifMatch of the next save.
     */
    private lateinit var entry: Entry
    /**
     * Stays null until load succeeds, and save returns at once while it is null.
     */
    private var root: Root? = null
    /**
     * Folder id from place.entry.parent, which save passes to VersionSaver.save.
     */
    private var parent = 0L
    private var canWrite = false
    /**
     * False until the load succeeds, so dirty stays false and afterTextChanged does nothing while
     * the text is first set.
     */
    private var loaded = false

    /** Byte order mark and line ending of the loaded file, restored on save. */
    private var bom = false
    /**
     * Set by load from EditHistory.lineEnding and handed to encode, which turns the editor's "\n"
     * back into this ending.
     */
    private var ending = "\n"
    private val history = EditHistory()
    /**
     * Text as last loaded or saved, with CRLF turned into "\n", and dirty compares the editor text
     * against it.
     */
    private var savedText = ""
    private val dirty: Boolean get() = loaded && editor.text.toString() != savedText
    /**
     * True only while the code itself sets or replaces text, so the watcher leaves the history
     * alone.
     */
    private var applying = false

    private lateinit var toolbar: MaterialToolbar
    private lateinit var editor: EditText
    private lateinit var status: TextView
    private lateinit var findBar: View
    private lateinit var findText: EditText
    private lateinit var findCount: TextView
    /**
     * True from the start of an upload until either of its callbacks runs. It blocks a second
     * upload and disables the save item.
     */
    private var saving = false
    /** What runs once the save that is running has ended and the text saved since then. */
    private var afterSave: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Returns before any view is looked up or any callback is registered.
        if (!Session.signedIn) { finish(); return }
        setContentView(R.layout.activity_editor)
        // A missing extra is parsed as an empty JSON object. Any exception from parsing or from
        // Entry.from closes the activity.
        entry = try { Entry.from(JSONObject(intent.getStringExtra("entry") ?: "{}")) }
        catch (e: Exception) { finish(); return }

        toolbar = findViewById(R.id.toolbar)
        editor = findViewById(R.id.editor)
        status = findViewById(R.id.status)
        findBar = findViewById(R.id.findBar)
        findText = findViewById(R.id.findText)
        findCount = findViewById(R.id.findCount)
        toolbar.title = entry.name
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { leave() }

        // Once edge-to-edge is on, the app draws under the system bars and the
        // keyboard. Keep the toolbar and the find bar clear of the top and sides,
        // and lift the status line above the keyboard or the nav bar, whichever
        // is taller.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.editorRoot)) { _, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = w.getInsets(WindowInsetsCompat.Type.ime())
            toolbar.updatePadding(left = bars.left, top = bars.top, right = bars.right)
            findBar.updatePadding(left = bars.left + Ui.dp(this, 12), right = bars.right)
            status.updatePadding(
                left = bars.left + Ui.dp(this, 16),
                right = status.paddingRight,
                bottom = maxOf(bars.bottom, ime.bottom) + Ui.dp(this, 6),
            )
            // The insets are returned unconsumed, so child views still receive them.
            w
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // While the find bar is open, Back only closes it, and a second Back goes to leave.
            override fun handleOnBackPressed() { if (findBar.isVisible) closeFind() else leave() }
        })

        // Prose files (txt, md, log) get a proportional font unless monospace is
        // switched on; everything else is monospaced.
        mono(Session.editorMono || entry.ext !in setOf("txt", "md", "log"))
        wrap(Session.editorWrap)

        editor.addTextChangedListener(object : TextWatcher {
            private var start = 0
            private var removed = ""
            // Runs before the change, so the replaced text can still be read here. onTextChanged
            // adds the inserted text, and together they form one history record.
            override fun beforeTextChanged(s: CharSequence, st: Int, count: Int, after: Int) {
                // While the text is set programmatically, do not touch the history.
                if (applying) return
                start = st
                removed = s.subSequence(st, st + count).toString()
            }
            override fun onTextChanged(s: CharSequence, st: Int, before: Int, count: Int) {
                if (applying) return
                // For example, typing "dog" over a selected "cat" at 4 records start 4, removed
                // "cat" and inserted "dog".
                history.record(start, removed, s.subSequence(st, st + count).toString())
            }
            override fun afterTextChanged(s: Editable) {
                if (!loaded) return
                invalidateOptionsMenu()
                showStatus()
            }
        })
        setupFind()
        load()
    }

    // ---- load ----------------------------------------------------------

    private fun load() {
        // The first block does the network work, and its Triple goes to the third block. The
        // second block gets the failure.
        Ui.io(this, this, {
            val place = VersionSaver.place(Session.api, entry.id)
            // A null result is treated as an empty byte array.
            val bytes = Session.api.fetchBytes(entry.id, emptyMap(), MAX_BYTES) ?: ByteArray(0)
            // Keep BOM/ending profile from the original bytes for lossless save.
            Triple(place, bytes, EditHistory.decode(bytes))
        }, {
            // A file over MAX_BYTES is refused with its own message.
            fail(if (it.key == "too_large") getString(R.string.editor_too_large) else Ui.text(this, it))
        }, { (place, bytes, decoded) ->
            findViewById<View>(R.id.busy).isVisible = false
            // On a binary file the editor stays hidden and loaded stays false, so most menu items
            // remain hidden.
            if (decoded == null) { fail(getString(R.string.editor_binary)); return@io }
            root = place.root
            parent = place.entry.parent
            // Keeps the star flag from the entry that came in the intent.
            entry = place.entry.copy(star = entry.star)
            canWrite = place.root.canWrite
            bom = decoded.second
            ending = EditHistory.lineEnding(decoded.first)
            // For example, "a\r\nb" becomes "a\nb", while ending keeps "\r\n" for the save.
            savedText = decoded.first.replace("\r\n", "\n")
            // The whole file would otherwise be recorded as one insertion that undo could remove.
            applying = true
            editor.setText(savedText)
            applying = false
            editor.isVisible = true
            // With no key listener, the view cannot change the text from the keyboard. Set first:
            // dropping the listener makes a TextView focusable again.
            if (!canWrite) editor.keyListener = null
            // A file opened read-only cannot be focused or typed into.
            editor.isFocusable = canWrite
            editor.isFocusableInTouchMode = canWrite
            editor.isCursorVisible = canWrite
            // Set only after setText, so that call's afterTextChanged neither redraws the menu nor
            // updates the status.
            loaded = true
            toolbar.subtitle = if (canWrite) Ui.size(this, bytes.size.toLong()) else getString(R.string.editor_view_only)
            // Drops anything recorded before the text was loaded.
            history.clear()
            showStatus()
            invalidateOptionsMenu()
            // The flag comes from intent(isNew = true), and the keyboard opens only when the file
            // is writable.
            if (intent.getBooleanExtra("new", false) && canWrite) {
                editor.requestFocus()
                (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(editor, 0)
            }
        })
    }

    /**
     * The editor stays hidden, since only a successful load makes it visible.
     */
    private fun fail(message: String) {
        findViewById<View>(R.id.busy).isVisible = false
        findViewById<TextView>(R.id.note).apply { isVisible = true; text = message }
    }

    private fun showStatus() {
        val text = editor.text
        // Lines are the newline count plus one, so empty text shows 1 line and 0 words, and "a
        // b\nc" shows 2 lines and 3 words.
        val lines = 1 + text.count { it == '\n' }
        val words = Regex("\\S+").findAll(text).count()
        // Checked in order: view-only comes before saving, and saving before unsaved.
        val state = when {
            !canWrite -> getString(R.string.editor_view_only)
            saving -> getString(R.string.editor_saving)
            dirty -> getString(R.string.editor_unsaved)
            else -> getString(R.string.editor_saved)
        }
        status.text = getString(R.string.editor_status, lines, words, state)
    }

    // ---- menu ----------------------------------------------------------

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Undo, redo and save always sit in the toolbar.
        menu.add(0, M_UNDO, 0, R.string.editor_undo).setIcon(R.drawable.ic_undo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_REDO, 1, R.string.editor_redo).setIcon(R.drawable.ic_redo).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_SAVE, 2, R.string.editor_save).setIcon(R.drawable.ic_save).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, M_FIND, 3, R.string.editor_find).setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Wrap and mono are checkable overflow items, and their check marks are set in
        // onPrepareOptionsMenu.
        menu.add(0, M_WRAP, 4, R.string.editor_wrap).setCheckable(true)
        menu.add(0, M_MONO, 5, R.string.editor_mono).setCheckable(true)
        menu.add(0, M_SHARE, 6, R.string.share)
        menu.add(0, M_VERSIONS, 7, R.string.details)
        return true
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the items follow the history, dirty and
     * saving.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // A read-only file has nothing to edit: no undo, no save.
        val edit = loaded && canWrite
        // The icon is mutated so the alpha change does not touch other users of the same drawable.
        // Alpha 90 dims the icon, and 255 shows it fully.
        menu.findItem(M_UNDO)?.let { it.isVisible = edit; it.isEnabled = history.canUndo; it.icon?.mutate()?.alpha = if (history.canUndo) 255 else 90 }
        menu.findItem(M_REDO)?.let { it.isVisible = edit; it.isEnabled = history.canRedo; it.icon?.mutate()?.alpha = if (history.canRedo) 255 else 90 }
        menu.findItem(M_SAVE)?.let { it.isVisible = edit; it.isEnabled = dirty && !saving; it.icon?.mutate()?.alpha = if (dirty && !saving) 255 else 90 }
        menu.findItem(M_FIND)?.isVisible = loaded
        menu.findItem(M_WRAP)?.isChecked = Session.editorWrap
        // Read from the current typeface, because a code file is monospaced even when the stored
        // setting is off.
        menu.findItem(M_MONO)?.isChecked = editor.typeface == android.graphics.Typeface.MONOSPACE
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Replaces the range the edit inserted with the text it removed. For example, "xy"
            // typed at 5 makes undo replace 5 to 7 with "".
            M_UNDO -> history.undo()?.let { replace(it.start, it.start + it.inserted.length, it.removed) }
            M_REDO -> history.redo()?.let { replace(it.start, it.start + it.removed.length, it.inserted) }
            M_SAVE -> save()
            M_FIND -> openFind()
            M_WRAP -> { Session.editorWrap = !Session.editorWrap; wrap(Session.editorWrap) }
            // The toggle goes by the current typeface. On a code file with the setting off, the
            // first tap stores false and switches to the default font.
            M_MONO -> { Session.editorMono = editor.typeface != android.graphics.Typeface.MONOSPACE; mono(Session.editorMono) }
            M_SHARE -> FileActions.share(this, entry, root)
            M_VERSIONS -> FileActions.details(this, entry, root?.name ?: "", canWrite)
            else -> return super.onOptionsItemSelected(item)
        }
        // Every handled item refreshes the menu, including after undo and redo change canUndo and
        // canRedo.
        invalidateOptionsMenu()
        return true
    }

    private fun replace(start: Int, endExcl: Int, text: String) {
        val e = editor.text
        // Undo/redo edits are applied programmatically and must not be recorded again.
        applying = true
        // Both ends are clamped to the current length before replacing.
        e.replace(start.coerceIn(0, e.length), endExcl.coerceIn(0, e.length), text)
        applying = false
        // The cursor lands after the inserted text.
        editor.setSelection((start + text.length).coerceIn(0, editor.text.length))
        showStatus()
    }

    private fun mono(on: Boolean) {
        editor.typeface = if (on) android.graphics.Typeface.MONOSPACE else android.graphics.Typeface.DEFAULT
        // These sizes are in sp.
        editor.textSize = if (on) 14f else 16f
    }

    private fun wrap(on: Boolean) {
        // Turning horizontal scrolling off lets long lines wrap.
        editor.setHorizontallyScrolling(!on)
        editor.isHorizontalScrollBarEnabled = !on
    }

    // ---- find ----------------------------------------------------------

    private fun setupFind() {
        findText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
            // Searches from the selection start, so the current match stays selected while the
            // query grows.
            override fun afterTextChanged(s: Editable) { find(forward = true, fromStart = true) }
        })
        findText.setOnEditorActionListener { _, action, _ ->
            if (action == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) { find(true); true } else false
        }
        findViewById<ImageButton>(R.id.findNext).setOnClickListener { find(true) }
        findViewById<ImageButton>(R.id.findPrev).setOnClickListener { find(false) }
        findViewById<ImageButton>(R.id.findClose).setOnClickListener { closeFind() }
    }

    private fun openFind() {
        findBar.isVisible = true
        findText.requestFocus()
        findText.selectAll()
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(findText, 0)
    }

    // Highlight of the current match, remembered so that exactly this span is
    // removed again.
    private var markSpan: android.text.style.BackgroundColorSpan? = null

    /**
     * Removes the previous highlight first. A negative start only clears it.
     */
    private fun mark(start: Int, end: Int) {
        markSpan?.let { editor.text.removeSpan(it) }
        if (start < 0) { markSpan = null; return }
        // With exclusive ends, text typed at either edge of the match is not highlighted.
        val span = android.text.style.BackgroundColorSpan(0x77F5C518)
        editor.text.setSpan(span, start, end, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        markSpan = span
    }

    private fun closeFind() {
        mark(-1, -1)
        findBar.isVisible = false
        (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(findText.windowToken, 0)
    }

    private fun find(forward: Boolean, fromStart: Boolean = false) {
        val needle = findText.text.toString()
        val hay = editor.text.toString()
        val total = EditHistory.count(hay, needle)
        // An empty query clears the counter and stops.
        if (needle.isEmpty()) { findCount.text = ""; return }
        if (total == 0) { findCount.text = getString(R.string.editor_find_none); return }
        val found = when {
            // maxOf guards against a selection start of -1.
            fromStart -> EditHistory.find(hay, needle, maxOf(0, editor.selectionStart))
            forward -> EditHistory.find(hay, needle, editor.selectionEnd)
            else -> EditHistory.findBack(hay, needle, editor.selectionStart)
        }
        // When no match is found from that point, the selection, the highlight and the counter
        // stay as they were.
        if (found >= 0) {
            editor.setSelection(found, found + needle.length)
            mark(found, found + needle.length)
            editor.bringPointIntoView(found)
            // Position of this match among all matches.
            var n = 0
            // Counts case-insensitive, non-overlapping matches before found. For "ab ab ab" with
            // found 6, it counts the matches at 0 and 3, so the counter shows 3.
            var at = hay.indexOf(needle, 0, ignoreCase = true)
            while (at in 0 until found) { n++; at = hay.indexOf(needle, at + needle.length, ignoreCase = true) }
            findCount.text = getString(R.string.editor_find_count, n + 1, total)
        }
    }

    // ---- save / leave ---------------------------------------------------

    private fun save(then: (() -> Unit)? = null) {
        // Before load there is no root, and dirty is false then, so leave finishes without
        // reaching this.
        val target = root ?: return
        // A save already running keeps the continuation for a save of the newer text after it;
        // nothing to save runs it at once, so leaving still finishes.
        if (saving) { if (then != null) afterSave = then; return }
        if (!dirty) { then?.invoke(); return }
        saving = true; showStatus(); invalidateOptionsMenu()
        // Text and metadata are taken now, so typing during the upload does not change what is
        // sent.
        val text = editor.text.toString()
        val bytes = EditHistory.encode(text, bom, ending)
        val name = entry.name
        // The hash from the last load or save is sent as ifMatch.
        val ifMatch = entry.hash
        Ui.io(this, this, {
            VersionSaver.save(Session.api, Session.blockSize, BytesSource(bytes),
                target.root, parent, name, ifMatch)
        }, {
            // On failure a queued continuation is dropped, so a pending finish does not run and
            // the text stays unsaved.
            saving = false; afterSave = null; showStatus(); invalidateOptionsMenu()
            Ui.fail(this, it)
        }, { result ->
            saving = false
            // Uses the snapshot and not the editor text, so anything typed during the upload still
            // counts as dirty.
            savedText = text
            // A null counter value counts as 0.
            Transfers.uploaded.postValue((Transfers.uploaded.value ?: 0) + 1)
            // Both copies were kept and result.entry carries the new name, which the next save
            // uses. The dialog's Close runs the continuation.
            if (result.keptBoth) {
                entry = result.entry
                toolbar.title = entry.name
                com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.editor_conflict_title)
                    .setMessage(getString(R.string.editor_conflict_text, name, result.entry.name))
                    .setPositiveButton(R.string.close) { _, _ -> then?.invoke() }
                    .show()
            } else {
                entry = result.entry
                Ui.snack(editor, getString(R.string.editor_saved_version))
                then?.invoke()
            }
            toolbar.subtitle = Ui.size(this, entry.bytes)
            showStatus(); invalidateOptionsMenu()
            // A queued continuation starts a save of the newer text. If nothing has changed, save
            // runs it at once.
            afterSave?.let { afterSave = null; save(it) }
        })
    }

    /**
     * Without unsaved text, leave finishes at once. Otherwise Save finishes only after a
     * successful upload, Discard finishes, and Cancel stays.
     */
    private fun leave() {
        if (!dirty) { finish(); return }
        com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
            .setTitle(R.string.editor_leave_title)
            .setMessage(R.string.editor_leave_text)
            .setPositiveButton(R.string.editor_save) { _, _ -> save { finish() } }
            .setNegativeButton(R.string.editor_discard) { _, _ -> finish() }
            .setNeutralButton(R.string.cancel, null)
            .show()
    }

    companion object {
        /**
         * 2 MiB, passed to fetchBytes as the largest size it will read.
         */
        const val MAX_BYTES = 2 * 1024 * 1024
        private const val M_UNDO = 1
        private const val M_REDO = 2
        private const val M_SAVE = 3
        private const val M_FIND = 4
        private const val M_WRAP = 5
        private const val M_MONO = 6
        private const val M_SHARE = 7
        private const val M_VERSIONS = 8

        /**
         * The entry travels as a JSON string that onCreate parses back.
         */
        fun intent(context: Context, e: Entry, isNew: Boolean = false) =
            Intent(context, EditorActivity::class.java)
                .putExtra("entry", e.toJson().toString())
                .putExtra("new", isNew)
    }
}
