/*
 * Drives the app's start under Robolectric: one test prepares an account and a folder straight
 * through the API, signs in on SignInActivity and follows the started intent into MainActivity's
 * list; the other signs in through Harness and reruns App.onCreate to see what is restored. Each
 * test calls Harness.boot first and waits on background work with Harness.waitFor before
 * asserting.
 */
package com.welmelix.app.ui

import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.welmelix.app.App
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start: signing in through the screen, and the session kept through Vault. */
@RunWith(RobolectricTestRunner::class)
class SessionStartTest {
    @Test
    fun signingInLandsOnTheFilesTab() {
        Harness.boot()
        val email = Harness.account()
        Harness.server.account(email)!!
        val setup = Session.client()
        // A separate client creates "Holidays" before the screen signs in, so the Files list can
        // only show it if the screen's session reaches the same account.
        val login = setup.login(email, Harness.PASSWORD, Session.device())
        setup.token = login.token
        setup.mkdir("p", 0, "Holidays")

        val sign = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        sign.findViewById<EditText>(R.id.inEmail).setText(email)
        sign.findViewById<EditText>(R.id.inPassword).setText(Harness.PASSWORD)
        sign.findViewById<android.view.View>(R.id.doSignIn).performClick()
        // peekNextStartedActivity leaves the intent queued; nextStartedActivity below takes it.
        Harness.waitFor { shadowOf(sign).peekNextStartedActivity() != null }
        val next = shadowOf(sign).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(Session.signedIn)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.list)
        Harness.waitFor { "Holidays" in Harness.texts(list) }
    }

    @Test
    fun sessionSurvivesARestartAndALostKeyStartsSignedOut() {
        val app = Harness.boot()
        val email = Harness.signIn()
        val token = Session.api.token
        // A second onCreate stands for a restart: the session must reload the same token and user
        // from what was stored.
        app.onCreate()
        assertEquals(token, Session.api.token)
        assertEquals(email, Session.user.email)

        // The stored "token" preference is overwritten behind the session's back, so the next
        // onCreate must come up signed out.
        Session.prefs().edit().putString("token", "bm90IGEgdG9rZW4gc2VhbGVkIGJ5IHRoZSB2YXVsdA==").commit()
        (app as App).onCreate()
        assertFalse(Session.signedIn)
    }
}
