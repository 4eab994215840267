/*
 * Drives the Photos tab of MainActivity and the camera backup worker under Robolectric. Each test
 * first calls start, which boots the harness, empties CameraDb, makes and signs in an account and
 * can switch on its camera_upload feature; put then uploads the shared PNG through Uploader with a
 * chosen taken time, and open builds MainActivity on the photos screen. The view helpers reach the
 * fragment tagged photos, its grid, tiles by content description, toolbar items by title and the
 * latest dialog's buttons, and most of them idle the main looper after acting so posted work runs
 * before the asserts. Camera tests read the unique work named camera and camera-now and release it
 * through the WorkManager test driver.
 */
package com.welmelix.app.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.welmelix.app.App
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.BytesSource
import com.welmelix.app.core.Entry
import com.welmelix.app.core.Uploader
import com.welmelix.app.data.CameraDb
import com.welmelix.app.data.Session
import com.welmelix.app.work.CameraUploadWorker
import com.welmelix.stubs.MediaStoreStub
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Calendar
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Photos tab (PhotosFragment) and camera backup (CameraUploadWorker), against the stand-in server and media store. */
@RunWith(RobolectricTestRunner::class)
class PhotosTest {
    /**
     * Set by start and open, so a test must call start before open, and open before any view
     * helper, or lateinit access throws.
     */
    private lateinit var app: App
    private lateinit var email: String
    private lateinit var main: MainActivity

    /** A 2×2 PNG, so the stand-in can make thumbnails of it. */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** Today at noon, less [s] seconds, in milliseconds. */
    private fun today(s: Int) = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis - s * 1000L

    /**
     * The feature flag is written on the server's account record before signIn, so the account is
     * already paid when the app signs in; the !! fails the test at once if Harness.account made no
     * account the server can find.
     */
    private fun start(paid: Boolean = false) {
        app = Harness.boot()
        CameraDb.wipe(app)
        email = Harness.account()
        if (paid) Harness.server.account(email)!!.features["camera_upload"] = true
        Harness.signIn(email)
    }

    /**
     * Folder 0 is the account's top folder, as PreviewTest also uses it; only the returned entry
     * is kept, and its taken time is what the timeline groups by.
     */
    private fun put(name: String, taken: Long, folder: Long = 0): Entry =
        Uploader(Session.api, Session.blockSize).upload(BytesSource(png), "p", folder, name, taken).entry

    private fun open() {
        // The screen extra is what makes MainActivity open on the Photos tab; setup runs it
        // through create, start and resume before the helpers look for the fragment.
        main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("screen", "photos")).setup().get()
    }

    /**
     * The !! makes a missing photos fragment fail here rather than as a null view further on.
     */
    private fun view() = main.supportFragmentManager.findFragmentByTag("photos")!!.requireView()
    private fun grid() = view().findViewById<RecyclerView>(R.id.photoGrid)
    private fun texts() = Harness.texts(grid())
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The photo tile showing [name]. */
    private fun tile(name: String): FrameLayout {
        // Binding can lag behind the data, so this first waits for the tile to exist; the safe
        // cast skips grid children that are not FrameLayouts, and the tile's first child carries
        // the name as its content description.
        Harness.waitFor { (0 until grid().childCount).any { (grid().getChildAt(it) as? FrameLayout)?.getChildAt(0)?.contentDescription == name } }
        return (0 until grid().childCount).map { grid().getChildAt(it) }
            .first { (it as? FrameLayout)?.getChildAt(0)?.contentDescription == name } as FrameLayout
    }

    /** Runs the Photos toolbar item titled [title]. */
    private fun menu(title: String) {
        val m = view().findViewById<MaterialToolbar>(R.id.toolbar).menu
        // performIdentifierAction runs the item as a tap would; a title with no matching item
        // makes first throw.
        m.performIdentifierAction((0 until m.size()).map { m.getItem(it) }.first { it.title == title }.itemId, 0)
        idle()
    }

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog; button is one of the
     * DialogInterface BUTTON_ constants.
     */
    private fun press(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Blocks on the future for the WorkInfos of one unique work name; an empty list means nothing
     * was ever enqueued under it.
     */
    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    /** The camera sheet's main switch, after opening the sheet from the timeline's camera row. */
    private fun camSwitch(): MaterialSwitch {
        // Adapter position 0 is the camera row, and tapping it opens the camera sheet as the
        // latest dialog, where the switch is looked up.
        Harness.waitFor { grid().findViewHolderForAdapterPosition(0) != null }
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        return ShadowDialog.getLatestDialog().findViewById(R.id.camSwitch)
    }

    @Test
    fun timelinePagesByCursor_groupsByDay_thumbnails_cameraOnly_refresh_tapOpensPreview() {
        start()
        // cam.png goes into Camera Uploads under the top folder, so it is the only picture the
        // camera-only filter later keeps.
        val cam = Session.api.mkdir("p", 0, "Camera Uploads")
        put("cam.png", today(0), cam.id)
        // These 199 sit 1 to 199 seconds before noon today; with cam.png that makes 200 pictures
        // today, exactly one page.
        for (i in 1..199) put("p%03d.png".format(i), today(i))
        // old.png dates from March 2020, so it is the 201st newest and only comes with the second
        // page.
        put("old.png", Calendar.getInstance().apply { set(2020, Calendar.MARCH, 1, 12, 0) }.timeInMillis)
        open()

        // The first page holds the 200 newest, all of today; old.png waits for the next page.
        Harness.waitFor { "${app.getString(R.string.timeline_today)} · 200" in texts() }
        // The tile's first child is the ImageView; a non-null drawable shows the thumbnail was
        // fetched and decoded.
        val thumb = tile("cam.png").getChildAt(0) as ImageView
        Harness.waitFor { thumb.drawable != null }

        // Camera only leaves cam.png, so today's header reads 1; the second run of the same item
        // turns the filter off again before refreshing.
        menu(app.getString(R.string.timeline_camera_only))
        Harness.waitFor { "${app.getString(R.string.timeline_today)} · 1" in texts() }
        menu(app.getString(R.string.timeline_camera_only))

        // Pull to refresh brings what was added meanwhile in on top.
        put("new.png", today(-10))
        val swipe = view().findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isRefreshing = true
        // Setting isRefreshing does not call the refresh listener, so the private mListener is
        // read by reflection and its onRefresh is called to act as a real pull.
        SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .let { (it.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh() }
        // new.png is expected at adapter position 2, after the rows at positions 0 and 1.
        Harness.waitFor { !swipe.isRefreshing && grid().findViewHolderForAdapterPosition(2) != null }
        assertEquals("new.png", (grid().findViewHolderForAdapterPosition(2)!!.itemView as FrameLayout).getChildAt(0).contentDescription)

        // Scrolling near the end asks for the next page by cursor: a second day appears.
        Harness.waitFor {
            // The scroll is repeated on every check because each loaded page adds items and moves
            // the end; the loop stops once a 2020 header holding one picture appears.
            grid().scrollToPosition(grid().adapter!!.itemCount - 1)
            texts().any { "2020" in it && it.endsWith(" · 1") }
        }
        // The tapped entry travels to PreviewActivity as a JSON string extra named entry.
        tile("old.png").performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, next.component!!.className)
        assertEquals("old.png", JSONObject(next.getStringExtra("entry")!!).getString("name"))
        grid().scrollToPosition(0)
        // Today now counts 201: the 200 first uploads plus new.png, while old.png stays under its
        // own 2020 header.
        Harness.waitFor { "${app.getString(R.string.timeline_today)} · 201" in texts() }
    }

    @Test
    fun longPressSelects_thenShareAndDeleteWithConfirmation() {
        start()
        // a, b and c are taken at noon, noon less 1 second and noon less 2 seconds.
        for ((i, name) in listOf("a.png", "b.png", "c.png").withIndex()) put(name, today(i))
        open()
        // A long press starts the selection with a.png, and the tap on b.png adds it, so the
        // toolbar shows the selected_n plural for 2.
        tile("a.png").performLongClick()
        tile("b.png").performClick()   // with a selection, a tap toggles
        idle()
        assertEquals(app.resources.getQuantityString(R.plurals.selected_n, 2, 2), view().findViewById<MaterialToolbar>(R.id.toolbar).title)

        // Share: both downloaded into the cache and handed on through the FileProvider.
        menu(app.getString(R.string.share))
        // Sharing first downloads the pictures, so the test waits until some activity has been
        // started.
        Harness.waitFor { shadowOf(main).peekNextStartedActivity() != null }
        // The started intent wraps the real send intent under EXTRA_INTENT, as a chooser intent
        // does.
        val send = IntentCompat.getParcelableExtra(shadowOf(main).nextStartedActivity, Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE to "image/*", send.action to send.type)
        val uris = IntentCompat.getParcelableArrayListExtra(send, Intent.EXTRA_STREAM, Uri::class.java)!!
        // Both URIs use the authority packageName plus .files, and reading the first one back
        // gives the uploaded PNG bytes.
        assertEquals(List(2) { "${app.packageName}.files" }, uris.map { it.authority })
        assertArrayEquals(png, app.contentResolver.openInputStream(uris[0])!!.readBytes())

        menu(app.getString(R.string.delete))
        // Delete asks first, with the timeline_delete_title plural for 2 in the dialog; only the
        // positive button removes the files.
        assertTrue(app.resources.getQuantityString(R.plurals.timeline_delete_title, 2, 2) in
            Harness.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        press(DialogInterface.BUTTON_POSITIVE)
        Harness.waitFor { "${app.getString(R.string.timeline_today)} · 1" in texts() }
        // The server lookups show exactly the two selected files went, at the top folder paths,
        // while c.png, the one left today, is still there.
        assertNull(Harness.server.find(email, "/a.png"))
        assertNull(Harness.server.find(email, "/b.png"))
        assertNotNull(Harness.server.find(email, "/c.png"))
        // Once the delete is done the selection is gone and the toolbar title goes back to the
        // Photos tab name.
        assertEquals(app.getString(R.string.tab_photos), view().findViewById<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test
    fun unpaid_cameraBackupEndsInTheUpgradeDialog_andTheWorkerSendsNothing() {
        start()
        open()
        // On the unpaid plan the timeline shows the short upgrade text before anything is opened.
        assertTrue(app.getString(R.string.camera_upgrade_short) in texts())
        val sw = camSwitch()
        // Turning the switch on while unpaid opens the upgrade dialog for the camera feature, puts
        // the switch back off and enqueues no work.
        sw.isChecked = true
        idle()
        assertTrue(app.getString(R.string.upgrade_title_for, app.getString(R.string.f_camera_upload)) in
            Harness.texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertFalse(sw.isChecked || Session.cameraOn)
        assertTrue(work("camera").isEmpty() && work("camera-now").isEmpty())

        // Even with the flag on and media to read, a run on the unpaid plan reads and sends nothing.
        Session.cameraOn = true
        shadowOf(app).grantPermissions(*CameraUploadWorker.permissions())
        val dir = File(app.cacheDir, "roll").apply { mkdirs() }
        File(dir, "a.jpg").writeBytes(png)
        MediaStoreStub.install().addFolder(dir)
        CameraUploadWorker.runNow(app)
        // runNow enqueues camera-now, and the test driver only runs it once its constraints are
        // marked met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work("camera-now").single().id)
        Harness.waitFor { Session.cameraLast == app.getString(R.string.camera_not_in_plan) }
        // The run records camera_not_in_plan as its last result and never creates Camera Uploads
        // on the server.
        assertNull(Harness.server.find(email, "/Camera Uploads"))
    }

    @Test
    fun paid_newOnlyBackupSendsEachNewPictureOnce_andSkipsOlderOnes() {
        start(paid = true)
        // Granting the image and video read permissions up front lets the sheet enable backup
        // without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val media = MediaStoreStub.install()
        open()
        camSwitch().isChecked = true
        idle()
        press(DialogInterface.BUTTON_POSITIVE)   // "New only"
        assertTrue(Session.cameraOn)

        // The roll: two pictures taken since, one from before.
        val dir = File(app.cacheDir, "roll").apply { mkdirs() }
        val a = File(dir, "a.jpg").apply { writeBytes(png) }
        // Appending the byte 1 makes b.jpg differ in content from a.jpg, so the two count as
        // separate pictures.
        File(dir, "b.jpg").writeBytes(png + 1)
        // cameraSince is in seconds, so it is multiplied by 1000, and 86,400,000 ms, one day, is
        // taken off to date old.jpg before the backup's start.
        File(dir, "old.jpg").apply { writeBytes(png) }.setLastModified(Session.cameraSince * 1000 - 86_400_000)
        media.addFolder(dir)

        // Periodic work under the sheet's defaults: Wi-Fi only, any power.
        val periodic = work("camera").single()
        // The periodic request carries the sheet's defaults: an UNMETERED network and no charging
        // requirement.
        assertEquals(NetworkType.UNMETERED to false, periodic.constraints.requiredNetworkType to periodic.constraints.requiresCharging())

        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Releasing the one-shot camera-now run sends a.jpg and b.jpg; the two taken since are
        // counted and old.jpg is skipped.
        driver.setAllConstraintsMet(work("camera-now").single().id)
        Harness.waitFor { Session.cameraCount == 2L }
        assertArrayEquals(a.readBytes(), Harness.server.bytes(Harness.server.find(email, "/Camera Uploads/a.jpg")!!.id))
        assertNotNull(Harness.server.find(email, "/Camera Uploads/b.jpg"))
        assertNull(Harness.server.find(email, "/Camera Uploads/old.jpg"))
        assertEquals(app.resources.getQuantityString(R.plurals.camera_sent, 2, 2), Session.cameraLast)
        // The two files were just written, so their times are today and the timeline shows them
        // under today's header.
        Harness.waitFor { "${app.getString(R.string.timeline_today)} · 2" in texts() }

        // The periodic run finds nothing new.
        driver.setAllConstraintsMet(periodic.id)
        driver.setPeriodDelayMet(periodic.id)
        Harness.waitFor { Session.cameraLast == app.getString(R.string.camera_nothing_new) }
        // The count stays at 2, so the pictures already sent are not sent again.
        assertEquals(2L, Session.cameraCount)

        // Off cancels the periodic work.
        camSwitch().isChecked = false
        idle()
        assertEquals(WorkInfo.State.CANCELLED, work("camera").single().state)
    }
}
