/*
 * Exercises sharing through the real screens: start signs an account in, seeds one file or folder
 * and opens the Files tab, then taps walk the options sheet, the dialogs and the Shared tab's
 * sub-tabs. Plan features are switched on with grant on Harness.server's account before start,
 * which waits until the session's sync snapshot carries them. Dialogs are reached through
 * ShadowDialog's latest dialog, so each tap that opens a new one moves dialog() onto it, and views
 * are found by their shown text. Session.api and Harness.server are queried alongside the screens
 * to check what really changed.
 */
package com.welmelix.app.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Public links, sharing with people, file requests, QR codes and the Shared tab, through the screens. */
@RunWith(RobolectricTestRunner::class)
class SharingTest {
    @Before
    fun boot() { Harness.boot() }

    @Test
    fun unpaidPlanLeadsEverySharingJobToTheUpgrade() {
        // No features are granted, so this account is on the unpaid plan.
        val main = start(Harness.account(), file = "report.txt")
        share("report.txt")
        tap(dialog(), "Create link")
        assertTrue(texts(dialog()).contains("Share links needs an upgrade"))
        // The refusal happens before any request: the server holds no link.
        assertTrue(Session.api.links().isEmpty())

        // The locked tabs offer the upgrade instead of an empty list.
        val shared = sharedTab(main, 2)
        Harness.waitFor { "See plans" in Harness.texts(shared) }
        // The Shared fragment's view is reused, so shared still points at it after switching
        // sub-tabs.
        sharedTab(main, 3)
        Harness.waitFor { "No file requests" in Harness.texts(shared) }
        tap(shared, "See plans")
        assertTrue(texts(dialog()).contains("File requests needs an upgrade"))
    }

    @Test
    fun passwordLinkIsCreatedListedAndTurnedOff() {
        val email = Harness.account()
        grant(email, "share_links", "link_password")
        val main = start(email, file = "report.txt")
        share("report.txt")
        tap(dialog(), "Create link")
        val create = dialog()
        create.findViewById<EditText>(R.id.linkPassword).setText("secret")
        (create as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The QR code shows only in the dialog that follows a successful creation.
        Harness.waitFor { dialog().findViewById<View>(R.id.qrCode) != null }
        val url = Session.api.links().single().url
        // Creating the link also puts its URL on the clipboard.
        val clip = (main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(url, clip.getItemAt(0).text.toString())
        assertTrue(texts(dialog()).contains(url))

        val shared = sharedTab(main, 2)
        Harness.waitFor { "Password · No expiry · 0 views" in Harness.texts(shared) }
        tap(shared, "report.txt")
        tap(dialog(), "Turn link off")
        // Turning the link off keeps the row but prefixes its subtitle with "Off".
        Harness.waitFor { "Off · Password · No expiry · 0 views" in Harness.texts(shared) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrOfAListedLinkEncodesItsUrl() {
        val email = Harness.account()
        grant(email, "share_links")
        val main = start(email, file = "photo.jpg")
        // The link is made through the API rather than the screen, so only the listing and its QR
        // are under test.
        val link = Session.api.linkCreate(Harness.server.find(email, "/photo.jpg")!!.id)
        val shared = sharedTab(main, 2)
        Harness.waitFor { "photo.jpg" in Harness.texts(shared) }
        val list = shared.findViewById<RecyclerView>(R.id.list)
        list.getChildAt(0).findViewById<View>(R.id.lineMore).performClick()
        val qr = dialog().findViewById<QrView>(R.id.qrCode)
        // The view was never laid out, so it is given its size by hand before drawing; NATIVE
        // graphics mode makes the Canvas render real pixels.
        qr.layout(0, 0, 580, 580)
        val bmp = Bitmap.createBitmap(580, 580, Bitmap.Config.ARGB_8888)
        qr.draw(Canvas(bmp))
        val px = IntArray(580 * 580).also { bmp.getPixels(it, 0, 580, 0, 0, 580, 580) }
        // ZXing decodes the drawn pixels; a mismatch or an unreadable code fails the test.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(580, 580, px))))
        assertEquals(link.url, read.text)
    }

    @Test
    fun folderSharedWithASecondAccountShowsInItsSharedWithMe() {
        val guest = Harness.account("Bea")
        val owner = Harness.account("Owen")
        grant(owner, "shared_folders")
        val main = start(owner, folder = "Team docs")
        more("Team docs")
        tap(dialog(), "Share with people")
        val people = dialog()
        Harness.waitFor { "Not shared with anyone yet." in texts(people) }
        invite(people, guest, editor = true)
        // An address with no account becomes a pending invitation, shown as "Invited".
        invite(people, "nobody@test.org", editor = false)
        Harness.waitFor { "Can view · Invited" in texts(people) }
        assertTrue(texts(people).containsAll(listOf("Bea", "$guest · Can edit", "nobody@test.org")))
        // The owner removes the pending invitation; the guest stays.
        val line = find(people.window!!.decorView, "nobody@test.org")!!.parent.parent as View
        line.findViewById<View>(R.id.lineMore).performClick()
        Harness.waitFor { "nobody@test.org" !in texts(people) && "Bea" in texts(people) }

        // Sub-tab 1 holds what the owner shares.
        val byMe = sharedTab(main, 1)
        Harness.waitFor { "People · /Team docs" in Harness.texts(byMe) }

        // Switching the session to the guest, then opening MainActivity straight on the "shared"
        // screen.
        Harness.signIn(guest)
        val other = Robolectric.buildActivity(MainActivity::class.java, intent("shared")).setup().get()
        val withMe = other.supportFragmentManager.findFragmentByTag("shared")!!.requireView()
        Harness.waitFor { "Shared by Owen · Can edit" in Harness.texts(withMe) }
        tap(withMe, "Team docs")
        val open = shadowOf(other).nextStartedActivity
        assertEquals(BrowseActivity::class.java.name, open.component!!.className)
        // The started BrowseActivity must be rooted at the guest's one root of type "shared".
        assertEquals(Session.roots.single { it.type == "shared" }.root, open.getStringExtra("root"))
    }

    @Test
    fun fileRequestIsCreatedListedAndClosed() {
        val email = Harness.account()
        grant(email, "file_requests")
        val main = start(email, folder = "Inbox")
        more("Inbox")
        tap(dialog(), "Request files")
        (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.waitFor { dialog().findViewById<View>(R.id.qrCode) != null }
        assertTrue(texts(dialog()).contains("Files for Inbox"))

        val shared = sharedTab(main, 3)
        Harness.waitFor { "Into Inbox · 0 files received" in Harness.texts(shared) }
        tap(shared, "Files for Inbox")
        tap(dialog(), "Close request")
        Harness.waitFor { "Closed · Into Inbox · 0 files received" in Harness.texts(shared) }
    }

    // ---- driving the screens ----

    private var files: RecyclerView? = null

    /**
     * Sets the flags on the server's account; call before start so the start's sync snapshot
     * includes them.
     */
    private fun grant(email: String, vararg features: String) =
        features.forEach { Harness.server.account(email)!!.features[it] = true }

    private fun intent(screen: String) =
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("screen", screen)

    /** Signs [email] in with one file or folder in its files, and opens the Files tab on it. */
    private fun start(email: String, file: String? = null, folder: String? = null): MainActivity {
        Harness.signIn(email)
        if (folder != null) Session.api.mkdir("p", 0, folder)
        if (file != null) Uploader(Session.api, Session.api.syncMe().blockSize)
            .upload(BytesSource("content".toByteArray()), "p", 0, file, 1_700_000_000_000)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent("files")).setup().get()
        // The start's sync snapshot carries the plan's features.
        Harness.waitFor { Session.sync?.features == Harness.server.account(email)!!.features }
        files = main.findViewById(R.id.list)
        // Either file or folder must be given, or folder!! throws.
        Harness.waitFor { (file ?: folder!!) in Harness.texts(files!!) }
        return main
    }

    /** Opens the options sheet of the Files row named [name]. */
    private fun more(name: String) {
        // files is set by start, so more works only after it.
        val list = files!!
        (0 until list.childCount).map { list.getChildAt(it) }.first { name in Harness.texts(it) }
            .findViewById<View>(R.id.entryMore).performClick()
    }

    private fun share(name: String) { more(name); tap(dialog(), "Share") }

    /** Shows the Shared tab and picks its tab [index]; returns the fragment's view. */
    private fun sharedTab(main: MainActivity, index: Int): View {
        main.openTab("shared")
        val view = main.supportFragmentManager.findFragmentByTag("shared")!!.requireView()
        view.findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()
        return view
    }

    private fun invite(people: Dialog, email: String, editor: Boolean) {
        people.findViewById<View>(R.id.sheetButton).performClick()
        val d = dialog() as AlertDialog
        d.findViewById<EditText>(R.id.personEmail)!!.setText(email)
        if (editor) d.findViewById<View>(R.id.personEditor)!!.performClick()
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Harness.waitFor { texts(people).any { email in it } }
    }

    /**
     * Always the most recently shown dialog, even if it has since been dismissed.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    private fun texts(d: Dialog) = Harness.texts(d.window!!.decorView)

    private fun tap(d: Dialog, text: String) = tap(d.window!!.decorView, text)

    /** Taps the view showing [text], or the clickable row it sits in. */
    private fun tap(root: View, text: String) {
        var v: View = find(root, text) ?: error("no \"$text\" in ${Harness.texts(root)}")
        // Climbs from the matched label to its first clickable ancestor, so tapping a row's text
        // taps the row.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        // Running the main looper's pending work lets what the click posts happen before the next
        // step.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    private fun find(v: View, text: String): View? = when {
        // isShown is false when the view or any ancestor is hidden, so text on hidden panes or
        // tabs is skipped; the first match in depth-first order wins.
        !v.isShown -> null
        v is TextView && v.text.toString() == text -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        else -> null
    }
}
