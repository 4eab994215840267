// The app's start under Robolectric, standing in for an Android device: runs the app as the system would
// against the stand-in server, prints the texts on screen and saves a screenshot to target/start.png.
// Run it with the README's start command (mvn test -Dtest=StartApp [-Dserver=URL]).
package com.welmelix.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import com.welmelix.app.data.Session
import com.welmelix.app.ui.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", shadows = [ShadowPdfRenderer::class, ShadowPdfRendererPage::class, ShadowPdfDocument::class])
class StartApp {
    @Test
    fun start() {
        // The application is already created; a device's fingerprint (on "robolectric" AppCompat sets the
        // night theme only after a window is made), the platform stand-ins and androidx.startup come next.
        ShadowBuild.setFingerprint("welmelix/device")
        KeyStoreStub.install()
        MediaStoreStub.install()
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("com.welmelix.app.androidx-startup")
        val url = System.getProperty("server").orEmpty().ifEmpty { StubServer().start().url }
        Session.devServer = url
        println("server: $url")
        var top: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Follows the activities the app starts, as the system would.
        while (true) {
            settle()
            val next = shadowOf(top).nextStartedActivity ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            top = Robolectric.buildActivity(type, next).setup().get()
        }
        val root = top.window.decorView
        println("screen: ${top.javaClass.simpleName}")
        texts(root).forEach { println("  $it") }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/start.png").apply { parentFile.mkdirs() }
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }

    /** Lets the main looper and the app's background calls run for a moment. */
    private fun settle() {
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
