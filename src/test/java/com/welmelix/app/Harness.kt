package com.welmelix.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.LiveData
import com.welmelix.app.data.Inbox
import com.welmelix.app.data.Session
import com.welmelix.app.data.Transfers
import com.welmelix.stubs.KeyStoreStub
import com.welmelix.stubs.MediaStoreStub
import com.welmelix.stubs.StubServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

/** Brings the app up in a Robolectric test as the system would, against the stand-in server. */
object Harness {
    const val PASSWORD = "password123"
    val server: StubServer by lazy { StubServer(blockSize = 64 * 1024).start() }
    private var count = 0

    /** Stand-ins, WorkManager's test driver, androidx.startup and the server override; the app itself is up. */
    fun boot(): App {
        // A device's fingerprint: on "robolectric" AppCompat sets the night theme on an activity only
        // after its window is made, which then keeps the day background.
        ShadowBuild.setFingerprint("welmelix/device")
        KeyStoreStub.install()
        MediaStoreStub.install()
        val app = RuntimeEnvironment.getApplication() as App
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        Robolectric.buildContentProvider(InitializationProvider::class.java).create("com.welmelix.app.androidx-startup")
        Session.devServer = server.url
        shadowOf(Looper.getMainLooper()).idle()
        listOf(Session.userChanged, Inbox.unread, Transfers.live, Transfers.uploaded).forEach(::flush)
        // Earlier tests' activities are never destroyed; a theme change must not recreate them.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        return app
    }

    /**
     * Delivers a value that an earlier test posted but whose main-looper task was dropped between
     * tests; until then, LiveData ignores every later post.
     */
    private fun flush(data: LiveData<*>) {
        fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
        if (field("mPendingData").get(data) !== field("NOT_SET").get(null)) (field("mPostValueRunnable").get(data) as Runnable).run()
    }

    /** A new verified account, made through the API: register, the stand-in's code, verify. */
    fun account(name: String = "Tester"): String {
        val email = "user${++count}.${System.nanoTime()}@test.org"
        val api = Session.client()
        api.register(name, email, PASSWORD, Session.device())
        api.verify(email, server.lastCode(email)!!, Session.device())
        return email
    }

    /** Signs the app in as [email], the way SignInActivity does after a login. */
    fun signIn(email: String = account()): String {
        val api = Session.client()
        Session.signIn(api, api.login(email, PASSWORD, Session.device()))
        return email
    }

    /** Runs the main looper until [done] holds, letting background work finish meanwhile. */
    fun waitFor(seconds: Int = 10, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts shown under [v], in screen order. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
