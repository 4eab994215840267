package com.welmelix.app.ui

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Root
import com.welmelix.app.data.Avatars
import com.welmelix.app.data.Session
import com.welmelix.app.work.TransferWorker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.util.concurrent.CancellationException

/** UI helpers shared across screens. */
object Ui {
    // ---- async: run off the main thread, hop back on it; route errors ----
    // `run` runs on the IO dispatcher; its result goes to `ok` on the main thread. An ApiException is
    // handed to `done`; any other exception is wrapped in an `"error"` ApiException carrying its message
    // (or a generic one). Cancellation propagates. `done` defaults to doing nothing.
    fun <T> io(owner: LifecycleOwner, context: Context, run: () -> T, done: (ApiException) -> Unit = { }, ok: (T) -> Unit) {
        // lifecycleScope is cancelled when the owner is destroyed, and withContext then throws on
        // return, so neither ok nor done runs after that.
        owner.lifecycleScope.launch {
            // The failure is kept apart from the result because T may be nullable, so a null
            // result cannot signal an error.
            var e: ApiException? = null
            val result = try {
                withContext(Dispatchers.IO) { run() }
            } catch (thrown: ApiException) {
                e = thrown
                null
            } catch (thrown: CancellationException) {
                throw thrown   // the scope is going away — stop running callbacks over a dead view
            } catch (thrown: Exception) {
                e = ApiException("error", thrown.message ?: context.getString(R.string.error_generic))
                null
            }
            if (e == null) {
                // The cast holds because e is null only when run() returned normally.
                @Suppress("UNCHECKED_CAST")
                ok(result as T)
            } else {
                // An auth failure while signed in ends the session; once signed out it goes to `done`.
                if (e.isAuth() && Session.signedIn) signedOut(context) else done(e)
            }
        }
    }

    /**
     * Kick the user back to sign-in after a credential failure: clear the session, show a toast, and
     * start sign-in in a fresh task so the back stack is cleared.
     */
    fun signedOut(context: Context) {
        // Clearing first makes Session.signedIn false, so auth failures from other io calls still
        // in flight go to their fail instead of starting sign-in again.
        Session.clear()
        Toast.makeText(context, R.string.error_auth, Toast.LENGTH_LONG).show()
        // NEW_TASK lets this start from a non-Activity context, and CLEAR_TASK only takes effect
        // together with it.
        context.startActivity(
            Intent(context, SignInActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        )
    }

    /** Human text for an error. */
    fun text(context: Context, e: ApiException): String = TransferWorker.text(context, e)

    // ---- errors ----
    //  - "feature"       → the upgrade dialog
    //  - anything else   → a toast with text()
    fun fail(activity: Activity, e: ApiException) {
        when (e.key) {
            "feature" -> upgrade(activity, e.feature)
            else -> toast(activity, e)
        }
    }

    /** The toast for any error, with no special cases — fail()'s fallback branch. */
    fun toast(context: Context, e: ApiException) = Toast.makeText(context, text(context, e), Toast.LENGTH_LONG).show()

    /** A Snackbar on [view]; with an [action] it stays for 6 seconds and runs [onAction] when tapped. */
    fun snack(view: View, text: CharSequence, action: Int = 0, onAction: () -> Unit = {}) {
        // action is a string resource id, and 0 means no action; the explicit 6000 ms gives time
        // to reach the button.
        Snackbar.make(view, text, if (action != 0) 6000 else Snackbar.LENGTH_LONG).apply {
            if (action != 0) setAction(action) { onAction() }
        }.show()
    }

    fun size(context: Context, bytes: Long): String = Formatter.formatShortFileSize(context, bytes)

    /** Locale-correct date and time with abbreviated month; "" for no time. */
    fun date(context: Context, ms: Long): String = if (ms <= 0) "" else
        DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)

    /** Date only, locale-correct, with abbreviated month; "" for no time. */
    fun day(context: Context, ms: Long): String = if (ms <= 0) "" else
        DateUtils.formatDateTime(context, ms, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_ABBREV_MONTH)

    /** Short relative time for the last week, otherwise the [day]. */
    fun ago(context: Context, ms: Long): String = when {
        // A zero or negative time means no time and gives "".
        ms <= 0 -> ""
        // A timestamp in the future gives a negative difference and also shows as just now.
        System.currentTimeMillis() - ms < 60_000L -> context.getString(R.string.just_now)
        // 7 * 24 * 3600 * 1000L = 604,800,000 ms; the L makes the product a Long. Each check reads
        // the clock again.
        System.currentTimeMillis() - ms < 7 * 24 * 3600 * 1000L ->
            DateUtils.getRelativeTimeSpanString(ms, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString()
        else -> day(context, ms)
    }

    /** dp → px for programmatic layout. */
    fun dp(context: Context, v: Int): Int = (v * context.resources.displayMetrics.density).toInt()

    /** The file-kind icon drawable. */
    fun kindIcon(kind: String): Int = when (kind) {
        "image" -> R.drawable.ic_image
        "video" -> R.drawable.ic_video
        "audio" -> R.drawable.ic_audio
        "doc" -> R.drawable.ic_doc
        "pdf" -> R.drawable.ic_doc
        "text" -> R.drawable.ic_doc
        "archive" -> R.drawable.ic_archive
        else -> R.drawable.ic_file
    }

    /** The file-kind color. */
    fun kindColor(context: Context, kind: String): Int = ContextCompat.getColor(context, when (kind) {
        "image" -> R.color.kind_image
        "video" -> R.color.kind_video
        "audio" -> R.color.kind_audio
        "doc" -> R.color.kind_doc
        "pdf" -> R.color.kind_pdf
        "text" -> R.color.kind_text
        "archive" -> R.color.kind_archive
        else -> R.color.kind_file
    })

    /**
     * Configure a file/folder tile in place. [root] sets the folder variant for a top-level root.
     * Mutates the tile's background fill in place so an adapter can rebind without a new drawable.
     */
    fun tile(tile: View, icon: ImageView, e: Entry?, root: Root? = null) {
        val context = tile.context
        // mutate() gives this view its own drawable state, so the tint below does not spill onto
        // other views that share the same background.
        val fill = tile.background?.mutate()
        // A root, a missing entry, or a directory all get the folder variant; only a non-null file
        // entry reaches the else branch.
        if (root != null || e == null || e.dir) {
            // Tiles are rebound by adapters, so the tint from a file bind is cleared before a
            // folder icon is set.
            icon.imageTintList = null   // the per-kind tint must not survive into a folder bind
            icon.setImageResource(when {
                root?.type == "team" -> R.drawable.ic_folder_tile_team
                root?.type == "shared" || e?.shared == true -> R.drawable.ic_folder_tile_shared
                else -> R.drawable.ic_folder_tile
            })
            fill?.setTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.tint)))
        } else {
            val kindColor = kindColor(context, e.kind)
            icon.setImageResource(kindIcon(e.kind))
            icon.imageTintList = ColorStateList.valueOf(kindColor)
            // The fill is the kind color at alpha 0x30 (48/255, about 19%) at night and 0x1C
            // (28/255, about 11%) by day.
            fill?.setTintList(ColorStateList.valueOf(ColorUtils.setAlphaComponent(kindColor, if (isNight(context)) 0x30 else 0x1C)))
        }
    }

    /**
     * This reads the given context's configuration, so an activity-level night-mode override is
     * respected.
     */
    fun isNight(ctx: Context): Boolean =
        (ctx.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES

    // ---- shared helpers ----

    /** Copy to the clipboard and, below Android 13, confirm with a toast (13+ shows its own). */
    fun copy(context: Context, text: String) {
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text))
        if (Build.VERSION.SDK_INT < 33) {
            Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
        }
    }

    /** Open the system share sheet for a text body. */
    fun shareText(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        // createChooser shows the picker even when the user has a default app for text/plain.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)))
    }

    /** Open a URL (absolute, or a path relative to the server base) in the browser. */
    fun openUrl(context: Context, url: String) {
        // The scheme match is case-sensitive. trimStart drops every leading slash, so "/plans" and
        // "//plans" both become "<base>/plans".
        val target = if (url.startsWith("http://") || url.startsWith("https://")) url
            else "${Session.base()}/${url.trimStart('/')}"
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(target)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_browser, Toast.LENGTH_LONG).show()
        }
    }

    /** The upgrade dialog — without a feature, or for the feature a FEATURE_REQUIRED error names. */
    fun upgrade(activity: Activity, feature: String = "") {
        val server = Session.server
        val name = featureName(activity, feature)   // "" when there is no feature or it has no label
        val text = server.upgradeText.ifEmpty { activity.getString(R.string.upgrade_text) }   // the server's text, or the app's own
        // A known feature's title takes precedence over the server's title, and the server's title
        // over the app's own.
        MaterialAlertDialogBuilder(activity)
            .setIcon(R.drawable.ic_upgrade)
            .setTitle(if (name.isNotEmpty()) activity.getString(R.string.upgrade_title_for, name) else server.upgradeTitle.ifEmpty { activity.getString(R.string.upgrade_title) })
            .setMessage(text)
            .setPositiveButton(server.upgradeButton.ifEmpty { activity.getString(R.string.upgrade_button) }) { _, _ ->
                openUrl(activity, server.upgradeUrl.ifEmpty { "plans" })   // a server-relative path unless the server set a URL
            }
            .setNegativeButton(R.string.not_now, null)
            .show()
    }

    /** A feature key → its display name, or "" when there is no specific feature. */
    fun featureName(context: Context, key: String): String = when (key) {
        "mobile_app" -> context.getString(R.string.f_mobile_app)
        "version_history" -> context.getString(R.string.f_version_history)
        "team_space" -> context.getString(R.string.f_team_space)
        "camera_upload" -> context.getString(R.string.f_camera_upload)
        "share_links" -> context.getString(R.string.f_share_links)
        "link_password" -> context.getString(R.string.f_link_password)
        "shared_folders" -> context.getString(R.string.f_shared_folders)
        "file_requests" -> context.getString(R.string.f_file_requests)
        "link_expiry" -> context.getString(R.string.f_link_expiry)
        else -> ""   // any unknown/blank key
    }

    /**
     * A Material input dialog. [ok] runs with the trimmed value when it is confirmed (a blank value
     * shows the field an error instead of dismissing); the positive button is wired in onShow so it
     * never auto-dismisses on validation failures.
     */
    fun prompt(activity: Activity, title: Int, hint: Int, value: String, button: Int,
               selectBase: Boolean = false, ok: (String) -> Unit) {
        val view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null)
        val layout = view.findViewById<TextInputLayout>(R.id.inputLayout).apply { this.hint = activity.getString(hint) }
        val edit = view.findViewById<EditText>(R.id.inputEdit).apply {
            setText(value)
            val dot = value.lastIndexOf('.')
            // For "notes.txt" (dot at 5) only "notes" is selected; with no dot (-1) or a leading
            // dot such as ".hidden" (0), the whole value is selected.
            setSelection(0, if (selectBase && dot > 0) dot else value.length)   // rename: select the base name, not the extension
        }
        val dialog = MaterialAlertDialogBuilder(activity).setTitle(title).setView(view)
            .setPositiveButton(button, null).setNegativeButton(R.string.cancel, null).create()
        dialog.setOnShowListener {
            // getButton only returns the button once the dialog is showing, so the listener is
            // attached here; with a null listener from the builder, the click no longer dismisses
            // on its own.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val text = edit.text.toString().trim()
                // The error stays on the field until the next confirm attempt.
                if (text.isEmpty()) layout.error = activity.getString(R.string.error_empty)
                else { dialog.dismiss(); ok(text) }
            }
            edit.requestFocus()
        }
        // Show the keyboard as the dialog opens.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        // The soft input mode is set before show so the keyboard opens with the dialog.
        dialog.show()
    }

    /** A Material confirm dialog with a Cancel button. */
    fun confirm(activity: Activity, title: String, message: String, button: Int, ok: () -> Unit) {
        MaterialAlertDialogBuilder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(button) { _, _ -> ok() }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Drop Android 8+'s default focus highlight from a touch-only control. Accessibility focus is
     * untouched.
     */
    fun plainFocus(view: View) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) view.defaultFocusHighlightEnabled = false
    }

    /**
     * Pad a view off the system bars, display cutout and IME. [top] adds the top inset;
     * [bottom] adds the larger of the bottom bar and IME insets; [sides] adds the left and right insets.
     * The padding captured at bind time is the base for every later inset event, so it never compounds.
     */
    fun insets(view: View, top: Boolean = false, bottom: Boolean = true, sides: Boolean = true) {
        // Padding is captured once here; later calls on the same view capture padding that already
        // includes insets.
        val padLeft = view.paddingLeft
        val padTop = view.paddingTop
        val padRight = view.paddingRight
        val padBottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = w.getInsets(WindowInsetsCompat.Type.ime())
            v.setPadding(
                padLeft + if (sides) bars.left else 0,
                padTop + if (top) bars.top else 0,
                padRight + if (sides) bars.right else 0,
                padBottom + if (bottom) maxOf(bars.bottom, ime.bottom) else 0,
            )
            // The insets are returned unconsumed, so child views still receive them.
            w
        }
        // A view that is not attached yet gets the insets dispatched when it attaches.
        if (view.isAttachedToWindow) ViewCompat.requestApplyInsets(view)
    }

    /**
     * Lift a fixed-bottom view above the system bars by growing its captured bottom margin.
     * No-op for views without margin layout params.
     */
    fun insetMargin(view: View) {
        val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // The margin from bind time is the base, so repeated inset events never add up.
        val bottom = lp.bottomMargin
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, w ->
            val bars = w.getInsets(WindowInsetsCompat.Type.systemBars())
            (v.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = bottom + bars.bottom
            // Changing the layout params in place does not trigger layout by itself.
            v.requestLayout()
            w
        }
    }

    /**
     * Show the avatar at [url] on [tile]: filling it when [whole], otherwise as a small badge at the
     * bottom-end corner. An empty [url] removes the avatar and shows [fallback] again. The avatar view
     * is found by its tag, so repeated calls never stack views. Tiles that aren't a FrameLayout are
     * left untouched.
     */
    fun avatar(tile: View, url: String, whole: Boolean, fallback: View? = null) {
        val frame = tile as? FrameLayout ?: return
        var image = frame.findViewWithTag<ImageView>("avatar")
        if (url.isEmpty()) {
            // The view is removed rather than hidden, so the next non-empty url builds a fresh
            // one.
            if (image != null) frame.removeView(image)
            fallback?.visibility = View.VISIBLE
            return
        }
        if (image == null) {
            image = ImageView(frame.context).apply {
                tag = "avatar"
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // size is the width and height: MATCH_PARENT when whole, otherwise an 18dp
                // square (36px at density 2.0) inset 1dp (2px) from the end and bottom.
                val size = if (whole) FrameLayout.LayoutParams.MATCH_PARENT
                    else dp(frame.context, AVATAR_DP)
                val lp = FrameLayout.LayoutParams(size, size, android.view.Gravity.END or android.view.Gravity.BOTTOM)
                if (!whole) lp.setMargins(0, 0, dp(frame.context, AVATAR_INSET_DP),
                    dp(frame.context, AVATAR_INSET_DP))
                frame.addView(this, lp)
            }
        }
        // The load size is passed in pixels.
        Avatars.load(image, url, fallback, if (whole) dp(frame.context, WHOLE_SIZE_DP) else dp(frame.context, AVATAR_DP))
        // Setting the tag again keeps the next call's findViewWithTag lookup on this view.
        image.tag = "avatar"
    }

    private const val AVATAR_DP = 18
    private const val AVATAR_INSET_DP = 1
    private const val WHOLE_SIZE_DP = 40

    /** A dismissible bottom sheet: a [title] header plus a dynamic [action] row stack. */
    class Sheet(val activity: Activity, title: String, subtitle: String = "", icon: ((View, ImageView) -> Unit)? = null) {
        val dialog = BottomSheetDialog(activity)
        private val inf = LayoutInflater.from(activity)
        val root = inf.inflate(R.layout.sheet_list, null)
        val body: LinearLayout = root.findViewById(R.id.sheetBody)
        private val busyBar = root.findViewById<LinearProgressIndicator>(R.id.sheetBusy)
        private val note = root.findViewById<TextView>(R.id.sheetNote)
        val button: MaterialButton = root.findViewById(R.id.sheetButton)
        private val sub = root.findViewById<TextView>(R.id.sheetSubtitle)
        init {
            root.findViewById<TextView>(R.id.sheetTitle).text = title
            subtitle(subtitle)
            if (icon != null) {
                val tile = root.findViewById<FrameLayout>(R.id.sheetTile)
                tile.visibility = View.VISIBLE
                icon(tile, root.findViewById(R.id.sheetIcon))
            }
            // The content is set before the behavior is configured below.
            dialog.setContentView(root)
            // Open fully expanded and never stop at the collapsed height.
            dialog.behavior.skipCollapsed = true
            dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }

        /** Set or clear the subtitle line under the title. */
        fun subtitle(text: String) {
            sub.text = text; sub.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
        }

        /** Append an action row; [run] runs after the sheet dismisses (it stays open with [keepOpen]). Returns the row. */
        fun action(icon: Int, label: String, danger: Boolean = false, badge: String = "", keepOpen: Boolean = false, run: () -> Unit): View {
            // Inflating against body with attach false gives the row the body's layout params
            // without adding it twice.
            val row = inf.inflate(R.layout.item_action, body, false)
            val text = row.findViewById<TextView>(R.id.actionLabel)
            val glyph = row.findViewById<ImageView>(R.id.actionIcon)
            text.text = label
            glyph.setImageResource(icon)
            if (danger) {
                val red = ContextCompat.getColor(activity, R.color.danger)
                text.setTextColor(red)
                glyph.imageTintList = ColorStateList.valueOf(red)
            }
            if (badge.isNotEmpty()) {
                val pill = row.findViewById<TextView>(R.id.actionBadge)
                pill.text = badge; pill.visibility = View.VISIBLE
            }
            // Without keepOpen, the sheet is dismissed before run starts.
            row.setOnClickListener { if (!keepOpen) dialog.dismiss(); run() }
            body.addView(row)
            return row
        }

        /** [action] with a string resource label. */
        fun action(icon: Int, label: Int, danger: Boolean = false, run: () -> Unit): View =
            action(icon, activity.getString(label), danger, run = run)

        /** A labelled fact row; skipped when [value] is empty. */
        fun fact(label: Int, value: String) {
            if (value.isEmpty()) return
            val row = inf.inflate(R.layout.item_fact, body, false)
            row.findViewById<TextView>(R.id.factLabel).setText(label)
            row.findViewById<TextView>(R.id.factValue).text = value
            body.addView(row)
        }

        /** A section heading dividing an action group. */
        fun section(label: String) {
            // The root of item_section must be a TextView, or this cast throws.
            body.addView((inf.inflate(R.layout.item_section, body, false) as TextView).apply { text = label })
        }

        /** A detail row (icon, title, optional info) with an optional "more" button; tappable only with [click]. */
        fun line(icon: Int, title: String, info: String, moreIcon: Int = 0, moreLabel: String = "", more: (() -> Unit)? = null, click: (() -> Unit)? = null): View {
            val row = inf.inflate(R.layout.item_line, body, false)
            row.findViewById<ImageView>(R.id.lineIcon).setImageResource(icon)
            row.findViewById<TextView>(R.id.lineTitle).text = title
            val detail = row.findViewById<TextView>(R.id.lineInfo)
            detail.text = info
            detail.visibility = if (info.isEmpty()) View.GONE else View.VISIBLE
            if (more != null) {
                val moreButton = row.findViewById<ImageButton>(R.id.lineMore)
                moreButton.visibility = View.VISIBLE
                moreButton.setImageResource(moreIcon)
                moreButton.contentDescription = moreLabel
                moreButton.setOnClickListener { more() }
            }
            // With no click, the row is made non-clickable so it neither reacts to nor consumes
            // taps.
            if (click != null) row.setOnClickListener { click() } else row.isClickable = false
            body.addView(row)
            return row
        }

        /** Empty the body so the sheet can re-render in place. */
        fun clear() = body.removeAllViews()

        /** Show or hide the linear loading bar. */
        fun busy(on: Boolean) { busyBar.visibility = if (on) View.VISIBLE else View.GONE }
        /** Set or clear the body note. */
        fun note(text: CharSequence?) { note.text = text ?: ""; note.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE }
        /** Show a Material filled button below the body ([run] runs on click; doesn't dismiss). */
        fun button(label: String, run: () -> Unit) { button.text = label; button.visibility = View.VISIBLE; button.setOnClickListener { run() } }

        /**
         * Returning this allows Sheet(...).show() in one expression.
         */
        fun show(): Sheet { dialog.show(); return this }
        fun dismiss() = dialog.dismiss()
    }
}
