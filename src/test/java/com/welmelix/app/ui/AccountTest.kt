/*
 * Drives the Account tab, the devices list and the About screen under Robolectric. Each test boots
 * Harness, signs an account in against Harness.server and then acts through real views and
 * dialogs. The helpers share one pattern: accountTab builds MainActivity on the account screen and
 * waits for its groups, and row finds a settings line by its title. Then dialog, confirm and
 * sheetRow act on whichever dialog ShadowDialog recorded last, so each of them must follow the
 * step that opened that dialog. The assertions then look past the UI at Session, CameraDb, files,
 * WorkManager and the server's account record.
 */
package com.welmelix.app.ui

import android.app.Activity
import android.app.LocaleManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.ColorUtils
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.shape.MaterialShapeDrawable
import com.welmelix.app.App
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.DeviceId
import com.welmelix.app.data.CameraDb
import com.welmelix.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The Account tab, the devices list and About. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    /**
     * The screen=account extra makes MainActivity open on the Account tab, and setup() runs the
     * lifecycle up to resumed. Waiting until accGroups is shown keeps tests from reading the tab's
     * views before its content has been laid out.
     */
    private fun accountTab(): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("screen", "account")).setup().get()
            .also { Harness.waitFor { it.findViewById<View>(R.id.accGroups)?.isShown == true } }

    /** The row whose title is [title], anywhere under [root]. */
    private fun row(root: View, title: String): View = all(root)
        .first { it.id == R.id.lineTitle && (it as TextView).text == title }.parent.parent as View

    /**
     * Walks depth-first, each parent before its children, so first{} on the result picks the
     * earliest match in layout order. Every view under v is included, whether visible or not.
     */
    private fun all(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    /**
     * Returns only the most recently shown dialog, or null when none has been shown yet; the
     * five-taps test relies on that null.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()

    /** A touch on [v] with a finger at each of [at]. */
    private fun touch(v: View, action: Int, vararg at: Pair<Float, Float>) {
        // Each pointer id is the index of its position, so the first pair is finger 0 and the
        // second is finger 1, matching the pointer index that ACTION_POINTER_DOWN announces below.
        val ids = at.indices.map { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val xy = at.map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f } }
        // Both times are zero and the pointer count is at.size, so each call sends one event
        // carrying every listed finger, dispatched straight to v.
        v.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, at.size, ids.toTypedArray(), xy.toTypedArray(), 0, 0, 1f, 1f, 0, 0, 0, 0))
    }
    /**
     * Presses the positive button of the latest dialog; the cast fails the test if that dialog is
     * not an AlertDialog.
     */
    private fun confirm() = (dialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    /**
     * Clicks the i-th child of the open sheet's sheetBody. In the avatar sheet, index 0 is used to
     * pick a picture and index 1 to remove the photo.
     */
    private fun sheetRow(i: Int) = dialog().findViewById<ViewGroup>(R.id.sheetBody).getChildAt(i).performClick()

    /**
     * NATIVE graphics mode gives bitmaps real pixels, which the crop colour checks and the JPEG
     * compression need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun accountTabShowsTheProfileAndTakesAPhoto() {
        Harness.boot()
        val email = Harness.account("Amira")
        // 1 shl 30 bytes is a 1 GiB quota; with nothing stored yet, the quota line must end in
        // "used (0%)".
        Harness.server.account(email)!!.quota = 1L shl 30
        Harness.signIn(email)
        val main = accountTab()
        val quota = main.findViewById<TextView>(R.id.accQuota)
        // The quota text arrives after the profile loads, so the other fields are read only once
        // it is non-empty.
        Harness.waitFor { quota.text.isNotEmpty() }
        assertEquals("Amira", main.findViewById<TextView>(R.id.accName).text)
        assertEquals(email, main.findViewById<TextView>(R.id.accEmail).text)
        assertEquals(main.getString(R.string.account_workspace, "Amira"), main.findViewById<TextView>(R.id.accWorkspace).text)
        assertTrue(quota.text.endsWith("used (0%)"))

        // The unpaid plan's upgrade dialog.
        main.findViewById<View>(R.id.accUpgrade).performClick()
        assertEquals(main.getString(R.string.upgrade_text), dialog().findViewById<TextView>(android.R.id.message).text)
        dialog().dismiss()

        // Pick a picture, crop it, upload it: the stand-in holds a JPEG and the tab shows it.
        val picked = File(main.cacheDir, "me.png")
        // A 900x600 picture whose left half (x from 0 to 450) is red and right half blue, so a
        // square taken from the middle straddles the colour edge.
        Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .also { Canvas(it).drawRect(0f, 0f, 450f, 600f, Paint().apply { color = Color.RED }) }
            .compress(Bitmap.CompressFormat.PNG, 100, picked.outputStream())
        main.findViewById<View>(R.id.accAvatarBox).performClick()
        sheetRow(0)
        // Picking a picture must ask with ACTION_GET_CONTENT; receiveResult then answers with a
        // file URI to the PNG written above.
        val ask = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, ask.action)
        shadowOf(main).receiveResult(ask, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The crop dialog appears only after the picked image has been read, hence the wait.
        Harness.waitFor { (dialog() as? AlertDialog)?.isShowing == true }
        // A pinch whose first finger lifts, then a short drag with the other: the box stays on the middle.
        val crop = all(dialog().window!!.decorView).first { it is SquareCropView } as SquareCropView
        Harness.waitFor { crop.width > 0 }
        // Drawing once into a throwaway bitmap runs the view's drawing path at its laid-out size
        // before any touch is sent.
        crop.draw(Canvas(Bitmap.createBitmap(crop.width, crop.height, Bitmap.Config.ARGB_8888)))
        touch(crop, MotionEvent.ACTION_DOWN, 100f to 100f)
        // The second finger goes down at pointer index 1, which is packed into the action's
        // pointer-index bits.
        touch(crop, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f to 100f, 300f to 100f)
        touch(crop, MotionEvent.ACTION_MOVE, 100f to 100f, 300f to 100f)
        // ACTION_POINTER_UP with no index bits lifts pointer 0, so the following move carries only
        // the remaining finger, shifted by 2 pixels.
        touch(crop, MotionEvent.ACTION_POINTER_UP, 100f to 100f, 300f to 100f)
        touch(crop, MotionEvent.ACTION_MOVE, 302f to 100f)
        // result(2) asks for a 2-pixel-wide square. A red left pixel and a blue right pixel show
        // the box still sits across the x=450 edge in the middle of the image after the gestures.
        crop.result(2)!!.let { assertEquals(Color.RED, it.getPixel(0, 0)); assertEquals(Color.BLUE, it.getPixel(1, 0)) }
        confirm()
        val photo = main.findViewById<View>(R.id.accPhoto)
        Harness.waitFor { photo.visibility == View.VISIBLE }
        val jpg = Harness.server.account(email)!!.avatar!!
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the server received a JPEG although a
        // PNG was picked.
        assertEquals(0xFF.toByte(), jpg[0]); assertEquals(0xD8.toByte(), jpg[1])
        // With a photo shown, the initial letter view is hidden.
        assertEquals(View.GONE, main.findViewById<View>(R.id.accAvatar).visibility)

        // Remove: the initial comes back.
        main.findViewById<View>(R.id.accAvatarBox).performClick()
        // Index 1 of the sheet removes the photo, and confirm accepts the removal prompt.
        sheetRow(1)
        confirm()
        Harness.waitFor { main.findViewById<View>(R.id.accAvatar).visibility == View.VISIBLE }
        assertEquals(View.GONE, photo.visibility)
        assertNull(Harness.server.account(email)!!.avatar)
        // The initial is the first letter of the name Amira.
        assertEquals("A", main.findViewById<TextView>(R.id.accAvatar).text)
    }

    @Test
    fun signOutClearsTheStoresAndShowsSignIn() {
        val app = Harness.boot()
        val email = Harness.signIn()
        // The token is kept so that, after signing out, the server can be asked whether it still
        // accepts it.
        val token = Session.api.token
        // Seeds each store that sign-out must clear: a CameraDb record, an offline copy under
        // filesDir/offline and a cached thumbnail.
        CameraDb.add(app, "photo-1", 7)
        File(app.filesDir, "offline/7").mkdirs(); File(app.filesDir, "offline/7/a.txt").writeText("kept offline")
        File(app.cacheDir, "thumbs").mkdirs(); File(app.cacheDir, "thumbs/7.jpg").writeText("thumb")
        val main = accountTab()
        row(main.findViewById(R.id.accGroups), main.getString(R.string.sign_out)).performClick()
        confirm()
        // Sign-out completes asynchronously, and the started SignInActivity marks its end.
        Harness.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        assertFalse(Session.signedIn)
        assertFalse(CameraDb.has(app, "photo-1"))
        assertFalse(File(app.filesDir, "offline").exists())
        // The whole cache directory must be empty or absent, not only thumbs.
        assertTrue(app.cacheDir.listFiles().isNullOrEmpty())
        // Token and user must be gone from the prefs, while lastEmail is the one value expected to
        // survive.
        assertFalse(Session.prefs().contains("token") || Session.prefs().contains("user"))
        assertEquals(email, Session.lastEmail)
        // Every job under the unique work name feed must be cancelled; all{} on an empty list is
        // also true.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("feed").get().all { it.state == WorkInfo.State.CANCELLED })
        // A fresh client using the old token must be refused with the key auth. If the call
        // succeeds instead, the cast of a null exception fails the test.
        val refused = runCatching { Session.client(token).me() }.exceptionOrNull() as ApiException
        assertEquals("auth", refused.key)
    }

    @Test
    fun themeChoiceAppliesAndSurvivesARestart() {
        val app = Harness.boot()
        Harness.signIn()
        val main = accountTab()
        // Item 2 of the theme list is the one the next assertion expects to switch to night mode.
        row(main.findViewById(R.id.accGroups), main.getString(R.string.account_theme)).performClick()
        (dialog() as AlertDialog).listView.performItemClick(null, 2, 2)
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        // Resetting the mode and rerunning App.onCreate acts as a restart, so the dark mode has to
        // come back from stored settings.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        (app as App).onCreate()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        val again = accountTab()
        val theme = row(again.findViewById(R.id.accGroups), again.getString(R.string.account_theme))
        // The theme row's value must read the dark label after the restart.
        assertEquals(again.getString(R.string.theme_dark), theme.findViewById<TextView>(R.id.lineValue).text)

        // Night colours: a dark page, light text, and a selected tab label that reads on the bar.
        assertEquals(0xFF121417.toInt(), (again.window.decorView.background as ColorDrawable).color)
        assertEquals(0xFFE6E9ED.toInt(), again.findViewById<TextView>(R.id.accName).currentTextColor)
        val nav = again.findViewById<BottomNavigationView>(R.id.nav)
        // The bar colour is the fill of the navigation view's shape background, and the label
        // colour is taken for the checked and enabled state.
        val bar = (nav.background as MaterialShapeDrawable).fillColor!!.defaultColor
        val label = nav.itemTextColor!!.getColorForState(intArrayOf(android.R.attr.state_checked, android.R.attr.state_enabled), 0)
        // A contrast ratio above 4.5 keeps the selected label readable against the bar.
        assertTrue(ColorUtils.calculateContrast(label, bar) > 4.5)
    }

    @Test
    fun languageChoiceShowsBengaliThenEnglishAgain() {
        val app = Harness.boot()
        Harness.signIn()
        // Opens a fresh Account tab and picks item i from the language list. It then applies the
        // stored locale's language as Robolectric qualifiers and reads the toolbar title of a
        // second fresh tab.
        fun choose(i: Int): String {
            val main = accountTab()
            row(main.findViewById(R.id.accGroups), main.getString(R.string.account_language)).performClick()
            (dialog() as AlertDialog).listView.performItemClick(null, i, i.toLong())
            // The system then gives the app its locale, which Robolectric's LocaleManager only stores.
            RuntimeEnvironment.setQualifiers("+" + app.getSystemService(LocaleManager::class.java).applicationLocales[0].language)
            // Only the toolbar that is shown counts, so the hidden toolbars of other tabs are
            // ignored.
            return all(accountTab().window.decorView).filterIsInstance<MaterialToolbar>().single { it.isShown }.title.toString()
        }
        // Item 2 switches to Bengali and item 1 back to English, which checks the change in both
        // directions.
        assertEquals("অ্যাকাউন্ট", choose(2))
        assertEquals("Account", choose(1))
    }

    @Test
    fun revokingADeviceRefusesItsTokenAndARevokedAppSignsOut() {
        Harness.boot()
        val email = Harness.signIn()
        // A second client logs the same account in under another device id, so the devices list
        // holds two rows.
        val other = Session.client().also { it.login(email, Harness.PASSWORD, DeviceId("android-other", "Other phone", "1.0.0")) }
        val list = Robolectric.buildActivity(ListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), ListActivity::class.java).putExtra("what", "devices")).setup().get()
        val rows = list.findViewById<RecyclerView>(R.id.list)
        Harness.waitFor { "Other phone" in Harness.texts(rows) }
        // The two rows are this app's device and Other phone.
        assertEquals(2, rows.adapter!!.itemCount)
        // The row's lineMore button revokes that device once the prompt is confirmed.
        row(rows, "Other phone").findViewById<View>(R.id.lineMore).performClick()
        confirm()
        Harness.waitFor { rows.adapter!!.itemCount == 1 }
        // The revoked device's token is now refused with the key auth.
        assertEquals("auth", (runCatching { other.me() }.exceptionOrNull() as ApiException).key)

        // Another device signs this one out: its next request ends the session.
        val third = Session.client().also { it.login(email, Harness.PASSWORD, DeviceId("android-third", "Third", "1.0.0")) }
        // With Other phone already gone, the first device not named Third is this app's own
        // device, which Third then revokes.
        third.deviceRevoke(third.devices().devices.first { it.name != "Third" }.id)
        // A new devices list makes a request with the revoked token. That request ends the session
        // and starts SignInActivity.
        val again = Robolectric.buildActivity(ListActivity::class.java,
            Intent(list, ListActivity::class.java).putExtra("what", "devices")).setup().get()
        Harness.waitFor { shadowOf(again).peekNextStartedActivity() != null }
        assertEquals(SignInActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertFalse(Session.signedIn)
    }

    @Test
    fun fiveTapsOnTheVersionOverrideTheServerAndTheDefaultClearsIt() {
        Harness.boot()
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val version = about.findViewById<View>(R.id.aboutVersion)
        // Five taps open the server prompt, the URL is entered, and the looper is idled so the
        // prompt's button is wired before confirm presses it.
        fun override(url: String) {
            repeat(5) { version.performClick() }
            dialog().findViewById<EditText>(R.id.inputEdit).setText(url)
            shadowOf(Looper.getMainLooper()).idle()   // the prompt wires its button once shown
            confirm()
        }
        // Four taps must open no dialog at all; the fifth tap must.
        repeat(4) { version.performClick() }
        assertNull(dialog())
        version.performClick()
        dialog().dismiss()

        override("http://127.0.0.1:8181/cloud")
        assertEquals("http://127.0.0.1:8181/cloud", Session.base())
        override("https://cloud.example")
        assertEquals("", Session.devServer)
        assertEquals("https://cloud.example", Session.base())
    }
}
