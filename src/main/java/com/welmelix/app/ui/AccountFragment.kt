/*
 * Builds the account screen: a header with avatar, name, plan and storage, filled from Session by
 * render, and a list of grouped rows built once by groups. Rows whose values arrive later
 * (devices, two-factor, transfers) are kept in fields, so status and the Transfers observer can
 * fill them in through value. render runs when the view is created, on each userChanged event, and
 * whenever the fragment is shown again; status also reruns on showing. The avatar flow runs from
 * photoMenu through the picker, cropPhoto and upload, and each server answer is stored with
 * Session.setUser before render redraws the header.
 */
package com.welmelix.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.welmelix.app.R
import com.welmelix.app.data.Offline
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.io.File

/**
 * Account settings: the profile, plan and storage at the top, then grouped rows for the
 * account, the app, help and sign-out.
 */
class AccountFragment : Fragment(R.layout.fragment_account) {

    /**
     * groups runs first so the row fields are already set when status and the observers write into
     * them; a value that arrives while a field is still null is dropped by its let.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.accPowered).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        view.findViewById<TextView>(R.id.accVersion).text = getString(R.string.version_line, "1.0.0")
        view.findViewById<MaterialButton>(R.id.accUpgrade).setOnClickListener { Ui.upgrade(requireActivity()) }
        groups(view.findViewById(R.id.accGroups))

        view.findViewById<View>(R.id.accAvatarBox).setOnClickListener { photoMenu() }

        // Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed.
        Session.userChanged.observe(viewLifecycleOwner) { render() }
        // Only unfinished transfers are counted: three running gives "3", and none gives an empty
        // string, which value hides.
        Transfers.live.observe(viewLifecycleOwner) { list ->
            transfersRow?.let { value(it, list.count { t -> !t.finished }.let { n -> if (n > 0) "$n" else "" }) }
        }
        render()
        status()
    }

    /** the dynamic rows, kept so their values can be set when the answers come back */
    private var twofaRow: View? = null
    private var devicesRow: View? = null

    /** the transfers row, showing the count of unfinished transfers */
    private var transfersRow: View? = null

    /**
     * Called when a hide or show transaction changes this fragment's visibility; on becoming
     * visible, the header and the two status values are fetched again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) { render(); status() }
    }

    fun render() {
        // render can be called when there is no view (for example from an answer that arrives
        // late), and then does nothing.
        val v = view ?: return
        val u = Session.user
        // Uses the name, or the email when the name is empty, and takes its first character in
        // upper case; if both are empty the letter is empty.
        val initial = (u.name.ifEmpty { u.email }).take(1).uppercase()
        val av = v.findViewById<TextView>(R.id.accAvatar)
        av.text = initial
        val photo = v.findViewById<android.widget.ImageView>(R.id.accPhoto)
        com.welmelix.app.data.Avatars.load(photo, u.avatar, av, Ui.dp(requireContext(), 56))

        v.findViewById<TextView>(R.id.accName).text = u.name.ifEmpty { getString(R.string.tab_account) }
        v.findViewById<TextView>(R.id.accEmail).text = u.email
        // The workspace line is left blank when there is no workspace name.
        v.findViewById<TextView>(R.id.accWorkspace).text =
            if (Session.workspace.name.isNotEmpty()) getString(R.string.account_workspace, Session.workspace.name) else ""

        val plan = Session.plan
        // An empty plan name falls back to the free-plan label, and a trial appends " · " plus the
        // trial label.
        v.findViewById<TextView>(R.id.accPlan).text =
            (plan.name.ifEmpty { getString(R.string.plan_free) }) +
            if (plan.trial) " · " + getString(R.string.plan_trial) else ""

        // storage
        val ctx = requireContext()
        val s = Session.sync
        // With no sync data, used and quota are both 0, which gives an empty bar and an empty
        // quota text further down.
        val used = s?.used ?: 0L
        val quota = s?.quota ?: 0L
        v.findViewById<TextView>(R.id.accUsed).text = Ui.size(ctx, used)
        val bar = v.findViewById<LinearProgressIndicator>(R.id.accBar)
        // thousandths, and always visible once there is anything used
        val permille = if (quota > 0) ((used * 1000) / quota).toInt().coerceIn(0, 1000) else 0
        // A floor of 8 permille keeps any use visible: 1 byte of a large quota computes to 0 but
        // is drawn as 8.
        bar.setProgressCompat(maxOf(permille, if (used > 0) 8 else 0), false)
        // The bar turns to the danger colour from 900 permille (90%) up.
        bar.setIndicatorColor(ContextCompat.getColor(ctx, if (permille >= 900) R.color.danger else R.color.brand))
        // The cases are checked in order, so over-quota wins even when a quota is set; the
        // percentage is permille / 10 in integer division, so 456 shows as 45.
        v.findViewById<TextView>(R.id.accQuota).text = when {
            s == null -> ""
            s.overQuota -> getString(R.string.account_full)
            quota > 0 -> getString(R.string.account_used_of, Ui.size(ctx, quota), permille / 10)
            else -> getString(R.string.account_unlimited)
        }
        // Any expiry date is appended to whichever quota text was chosen above.
        if (plan.expires.isNotEmpty())
            v.findViewById<TextView>(R.id.accQuota).text =
                "${v.findViewById<TextView>(R.id.accQuota).text} · ${getString(R.string.plan_until, plan.expires)}"
    }

    /** Ask for the two-factor state and the device count; failures are ignored. */
    private fun status() {
        // Ui.io is given an empty failure block here, so an error leaves the row value unchanged;
        // optBoolean reads a missing "enabled" as false.
        Ui.io(this, requireContext(), { Session.api.twofaStatus() }, {}) { j ->
            twofaRow?.let { value(it, getString(if (j.optBoolean("enabled")) R.string.on else R.string.off)) }
        }
        // The devices row shows the length of the returned list, e.g. "2".
        Ui.io(this, requireContext(), { Session.api.devices() }, {}) { d ->
            devicesRow?.let { value(it, "${d.devices.size}") }
        }
    }

    /** Build the whole screen out of grouped rows. */
    private fun groups(box: LinearLayout) {
        val ctx = requireContext()

        // Account - devices, two-factor and the web app.
        val account = group(box, ctx, R.string.account_group_account)
        // The return value is kept in a field so status can set this row's value later.
        devicesRow = row(account, R.drawable.ic_devices, R.string.account_devices, R.string.account_devices_text) {
            startActivity(Intent(ctx, ListActivity::class.java).putExtra("what", "devices"))
        }
        twofaRow = row(account, R.drawable.ic_shield, R.string.account_twofa, R.string.account_twofa_text) {
            com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.account_twofa)
                .setMessage(R.string.account_twofa_web)
                .setPositiveButton(R.string.open_website) { _, _ -> Ui.openUrl(ctx, "app/#account") }
                .setNegativeButton(R.string.close, null).show()
        }
        // The web row is not kept, so its value is never set.
        row(account, R.drawable.ic_globe, R.string.account_web, R.string.account_web_text) {
            Ui.openUrl(ctx, "app/")
        }

        // App - what the phone does.
        val app = group(box, ctx, R.string.account_group_app)
        // A null onClick leaves the row without a listener; it gets a switch instead, and the
        // chevron is hidden.
        val notify = row(app, R.drawable.ic_bell, R.string.account_notify, R.string.account_notify_text, null)
        val toggle = notify.findViewById<com.google.android.material.materialswitch.MaterialSwitch>(R.id.lineSwitch).apply {
            visibility = View.VISIBLE
            notify.findViewById<View>(R.id.lineMore).visibility = View.GONE
            isChecked = Session.notifyOn
            // Any change of the switch is written straight to Session.notifyOn.
            setOnCheckedChangeListener { _, on -> Session.notifyOn = on }
        }
        // A tap on the row flips the switch, and that runs the same listener, so the setting is
        // saved only through the switch.
        notify.setOnClickListener { toggle.toggle() }

        // The theme and language values are read once, when the rows are built.
        value(row(app, R.drawable.ic_theme, R.string.account_theme, 0) { chooseTheme() }, themeName())
        value(row(app, R.drawable.ic_globe, R.string.account_language, 0) { chooseLanguage() }, languageName())
        transfersRow = row(app, R.drawable.ic_transfers, R.string.nav_transfers, R.string.account_transfers_text) {
            startActivity(Intent(ctx, ListActivity::class.java).putExtra("what", "transfers"))
        }
        // The offline size is computed once, when the rows are built.
        value(row(app, R.drawable.ic_check_circle, R.string.nav_offline, R.string.account_offline_text) {
            startActivity(BrowseActivity.intent(ctx, "offline"))
        }, Ui.size(ctx, Offline.bytes()))
        // onClick is null here because the listener set below needs the clicked view for its
        // snackbar.
        val cache = row(app, R.drawable.ic_refresh, R.string.account_cache, R.string.account_cache_text, null)
        value(cache, Ui.size(ctx, cacheBytes()))
        cache.setOnClickListener { v ->
            // The thumbnails, and the temporary open/preview copies.
            com.welmelix.app.data.Thumbs.clear(ctx)
            // deleteRecursively also works when the folder does not exist; its result is ignored.
            File(ctx.cacheDir, "open").deleteRecursively()
            File(ctx.cacheDir, "preview").deleteRecursively()
            // The size is measured again after clearing and shown on the row.
            value(cache, Ui.size(ctx, cacheBytes()))
            Ui.snack(v, getString(R.string.account_cache_done))
        }

        // Help
        val help = group(box, ctx, R.string.account_group_help)
        row(help, R.drawable.ic_docs, R.string.help_docs, R.string.help_docs_text) {
            val url = Session.server.docsUrl
            // An empty docs URL falls back to the "docs" path passed to Ui.openUrl.
            Ui.openUrl(ctx, if (url.isEmpty()) "docs" else url)
        }
        row(help, R.drawable.ic_bug, R.string.help_bug, R.string.help_bug_text) {
            Ui.openUrl(ctx, "report-a-bug")
        }
        row(help, R.drawable.ic_roadmap, R.string.help_roadmap, R.string.help_roadmap_text) {
            Ui.openUrl(ctx, "roadmap")
        }
        row(help, R.drawable.ic_mail, R.string.help_contact, R.string.help_contact_text) {
            val to = Session.server.supportEmail
            if (to.isNotEmpty()) {
                // The user's own mail app, with the app name and version in the subject.
                try {
                    // If no app handles a mailto link, startActivity throws and the catch opens
                    // the contact page instead.
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
                        .putExtra(Intent.EXTRA_SUBJECT, "${getString(R.string.app_name)} 1.0.0"))
                } catch (e: Exception) { Ui.openUrl(ctx, "contact") }
            } else Ui.openUrl(ctx, "contact")
        }
        row(help, R.drawable.ic_info, R.string.about_title, R.string.about_text_short) {
            startActivity(Intent(ctx, AboutActivity::class.java))
        }

        // Session
        row(group(box, ctx, R.string.account_group_session), R.drawable.ic_logout, R.string.sign_out, R.string.sign_out_text) {
            signOut()
        }.also {
            // The sign-out row is drawn in the danger colour and has no chevron.
            val red = ContextCompat.getColor(ctx, R.color.danger)
            it.findViewById<TextView>(R.id.lineTitle).setTextColor(red)
            it.findViewById<android.widget.ImageView>(R.id.lineIcon)
                .imageTintList = android.content.res.ColorStateList.valueOf(red)
            it.findViewById<View>(R.id.lineMore).visibility = View.GONE
        }
    }

    /**
     * A group: a section heading, then a card to hold its rows.
     * Returns the row container to add the rows to.
     */
    private fun group(box: LinearLayout, ctx: Context, title: Int): LinearLayout {
        (layoutInflater.inflate(R.layout.item_section, box, false) as TextView).apply {
            // The heading is added to box before the card, so each group reads heading first, then
            // card.
            text = ctx.getString(title)
            setPadding(Ui.dp(ctx, 4), Ui.dp(ctx, 22), 0, Ui.dp(ctx, 8))
            box.addView(this)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(0, Ui.dp(ctx, 4), 0, Ui.dp(ctx, 4))
            box.addView(this)
        }
    }

    private fun photoMenu() {
        // Whether a photo exists decides the label of the first action and whether a remove action
        // is offered.
        val hasPhoto = Session.user.avatar.isNotEmpty()
        Ui.Sheet(requireActivity(), getString(R.string.avatar_title), getString(R.string.avatar_sub)).apply {
            action(R.drawable.ic_gallery,
                if (hasPhoto) R.string.avatar_change else R.string.avatar_add) {
                // launch can throw when no app can handle the request; the user then sees a
                // snackbar instead.
                try { pickPhoto.launch("image/*") } catch (e: Exception) {
                    Ui.snack(requireView(), getString(R.string.no_file_picker))
                }
            }
            if (hasPhoto) action(R.drawable.ic_delete, R.string.avatar_remove, danger = true) { removePhoto() }
        }.show()
    }

    /**
     * Registered as a property initializer, so it is in place before the fragment starts, as the
     * Activity Result API requires; uri is null when the user cancels.
     */
    private val pickPhoto = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) cropPhoto(uri)
    }

    /** Crop to a square, then upload the result as a JPEG. */
    private fun cropPhoto(uri: Uri) {
        val ctx = requireContext()
        Ui.io(this, ctx, {
            // A null decode is turned into an exception so that the failure block shows the error
            // instead of the crop dialog.
            Images.decode(ctx, uri, 1600) ?: throw com.welmelix.app.core.ApiException("read", getString(R.string.scan_cannot_read))
        }, { Ui.fail(requireActivity(), it) }) { bmp ->
            val crop = SquareCropView(ctx).apply { bitmap = bmp }
            // The crop view gets a fixed height of 340dp inside a frame that adds top padding.
            val box = android.widget.FrameLayout(ctx).apply {
                setPadding(0, Ui.dp(ctx, 8), 0, 0)
                addView(crop, android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT, Ui.dp(ctx, 340)))
            }
            com.google.android.material.dialog.MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.avatar_crop)
                .setView(box)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.avatar_use) { _, _ ->
                    val out = crop.result(512) ?: return@setPositiveButton
                    // The cropped bitmap is recycled once its JPEG bytes (quality 90) are in the
                    // stream.
                    val jpg = java.io.ByteArrayOutputStream().also {
                        out.compress(Bitmap.CompressFormat.JPEG, 90, it); out.recycle()
                    }.toByteArray()
                    upload(jpg)
                }.show()
        }
    }

    private fun upload(jpg: ByteArray) {
        // With no view, nothing is uploaded; the view taken here is also used for the final
        // snackbar.
        val v = view ?: return
        Ui.snack(v, getString(R.string.avatar_uploading))
        Ui.io(this, requireContext(), { Session.api.avatarUpload(jpg) }, { Ui.fail(requireActivity(), it) }) { u ->
            Session.setUser(u)
            // The header is redrawn from the user the server sent back.
            render()
            Ui.snack(v, getString(R.string.avatar_done))
        }
    }

    private fun removePhoto() {
        // The remove request is sent only after the user confirms, and it is handled the same way
        // as an upload.
        Ui.confirm(requireActivity(), getString(R.string.avatar_remove),
            getString(R.string.avatar_remove_sure), R.string.avatar_remove) {
            Ui.io(this, requireContext(), { Session.api.avatarRemove() }, { Ui.fail(requireActivity(), it) }) { u ->
                Session.setUser(u)
                render()
            }
        }
    }

    private fun cacheBytes(): Long {
        // Counts every file at any depth under the cache directory, not only the folders that the
        // cache row clears.
        val dir = requireContext().cacheDir
        var n = 0L
        dir.walkTopDown().filter { it.isFile }.forEach { n += it.length() }
        return n
    }

    /**
     * One row in a group: an icon, a label, optional info text, and on the right an
     * optional value and a chevron. Returns the row so its value can be set later.
     */
    private fun row(group: LinearLayout, icon: Int, title: Int, info: Int, onClick: (() -> Unit)?): View {
        // The row is inflated without being attached and is added to the group only after it has
        // been filled in.
        val v = layoutInflater.inflate(R.layout.item_line, group, false)
        v.findViewById<android.widget.ImageView>(R.id.lineIcon).setImageResource(icon)
        v.findViewById<TextView>(R.id.lineTitle).setText(title)
        v.findViewById<TextView>(R.id.lineInfo).also {
            // An info id of 0 means there is no info text, and that view is hidden.
            if (info != 0) it.setText(info) else it.visibility = View.GONE
        }
        v.findViewById<android.widget.ImageButton>(R.id.lineMore).apply {
            // Only a visual cue; the row itself takes the click.
            setImageResource(R.drawable.ic_chevron)
            visibility = View.VISIBLE
            isClickable = false
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        }
        // A null onClick leaves the row without a listener, so the caller can set its own.
        if (onClick != null) v.setOnClickListener { onClick() }
        group.addView(v)
        return v
    }

    /** The right-hand value of a row, hidden when empty. */
    private fun value(row: View, v: String) {
        // An empty string hides the value, e.g. the transfers count when nothing is running.
        row.findViewById<TextView>(R.id.lineValue).apply {
            text = v
            visibility = if (v.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Any value other than light or dark is shown as the system theme.
     */
    private fun themeName(): String = getString(when (Session.theme) {
        "light" -> R.string.theme_light
        "dark" -> R.string.theme_dark
        else -> R.string.theme_system
    })

    private fun languageName(): String = getString(when (Session.language) {
        "en" -> R.string.lang_en
        "bn" -> R.string.lang_bn
        else -> R.string.lang_system
    })

    private fun chooseLanguage() {
        // keys and labels are parallel arrays, so index i of the chosen item maps to the key at i.
        val keys = arrayOf("system", "en", "bn")
        val labels = arrayOf(getString(R.string.lang_system), getString(R.string.lang_en), getString(R.string.lang_bn))
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.account_language)
            .setSingleChoiceItems(labels, keys.indexOf(Session.language).coerceAtLeast(0)) { d, i ->
                d.dismiss()
                // An unknown current language gives index -1, which is raised to 0 so that
                // "system" is preselected; the setting is written only when it changes.
                if (keys[i] != Session.language) Session.language = keys[i]
            }.show()
    }

    private fun chooseTheme() {
        val keys = arrayOf("system", "light", "dark")
        val labels = arrayOf(getString(R.string.theme_system), getString(R.string.theme_light), getString(R.string.theme_dark))
        com.google.android.material.dialog.MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.account_theme)
            .setSingleChoiceItems(labels, keys.indexOf(Session.theme).coerceAtLeast(0)) { d, i ->
                d.dismiss()
                // The theme is written even when the same one is chosen again.
                Session.theme = keys[i]
            }.show()
    }

    private fun signOut() {
        Ui.confirm(requireActivity(), getString(R.string.sign_out), getString(R.string.sign_out_sure), R.string.sign_out) {
            // The api is taken at the moment of confirmation, before anything is cleared.
            val api = Session.api
            // Errors from logout are swallowed inside the work block, so the success block runs
            // and the local session is cleared even if the server call fails.
            Ui.io(this, requireContext(), { try { api.logout() } catch (e: Exception) {} }, {}) {
                Session.clear()
                // NEW_TASK with CLEAR_TASK removes the existing activities, so going back does not
                // return to the signed-in screens.
                startActivity(Intent(requireContext(), SignInActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
}
