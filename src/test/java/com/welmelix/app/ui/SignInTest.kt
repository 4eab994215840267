/*
 * Walks SignInActivity's ViewFlipper panes by setting EditText fields and clicking buttons,
 * against Harness.server's accounts. After each action that goes to the server, idle waits for the
 * signBusy indicator to leave, then errors are read from the TextInputLayouts, toasts from
 * ShadowToast and the pane from the flipper's index. landsOnMain ends a success path by taking the
 * started MainActivity intent and checking the Session. Codes sent by e-mail are read back with
 * Harness.server.lastCode, and TOTP codes are computed locally from the account's secret.
 */
package com.welmelix.app.ui

import android.view.View
import android.widget.EditText
import android.widget.ViewFlipper
import androidx.work.WorkManager
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputLayout
import com.welmelix.app.Harness
import com.welmelix.app.R
import com.welmelix.app.core.ApiException
import com.welmelix.app.data.Session
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The sign-in screen's panes: sign in, register and verify, the second step, password reset. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * Set by open(); every helper reads it, so open() must come first in a test.
     */
    private lateinit var act: SignInActivity

    private fun open() { act = Robolectric.buildActivity(SignInActivity::class.java).setup().get() }
    private fun type(id: Int, text: String) = act.findViewById<EditText>(id).setText(text)
    private fun tap(id: Int) = act.findViewById<View>(id).performClick()
    /**
     * Null when the field shows no error.
     */
    private fun error(id: Int) = act.findViewById<TextInputLayout>(id).error?.toString()
    private fun pane() = act.findViewById<ViewFlipper>(R.id.flipper).displayedChild
    /**
     * Only meaningful after an action that shows signBusy; local validation failures are checked
     * without it.
     */
    private fun idle() = Harness.waitFor { act.findViewById<View>(R.id.signBusy).visibility != View.VISIBLE }

    /** Waits for the main screen to be started, then checks the session is the account's. */
    private fun landsOnMain(email: String) {
        Harness.waitFor { shadowOf(act).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(Session.signedIn)
        assertEquals(email, Session.user.email)
    }

    private fun signIn(email: String, password: String) {
        // goSignIn switches to the sign-in pane before its fields are filled.
        tap(R.id.goSignIn); type(R.id.inEmail, email); type(R.id.inPassword, password); tap(R.id.doSignIn)
    }

    @Test
    fun signInErrorsStayOnTheScreen() {
        Harness.boot()
        val email = Harness.account()
        open()
        signIn(email, "")
        // An empty password is refused on the device, with no request.
        assertEquals(act.getString(R.string.error_empty), error(R.id.inPasswordLayout))

        type(R.id.inPassword, "wrong-password"); tap(R.id.doSignIn); idle()
        assertEquals("Wrong e-mail or password.", error(R.id.inPasswordLayout))
        assertNull(shadowOf(act).peekNextStartedActivity())
        assertFalse(Session.signedIn)

        // No server answering: the network text, as a toast.
        val up = Session.devServer
        // Port 0 asks for a free port, and use closes the socket again, so nothing listens there
        // and the request fails with a network error.
        Session.devServer = "http://127.0.0.1:" + java.net.ServerSocket(0).use { it.localPort }
        type(R.id.inPassword, Harness.PASSWORD); tap(R.id.doSignIn); idle()
        assertEquals(act.getString(R.string.error_network), ShadowToast.getTextOfLatestToast())
        Session.devServer = up

        // An account whose e-mail was never confirmed goes to the code step.
        val fresh = "fresh.${System.nanoTime()}@test.org"
        // Registered through the API but never verified, so signing in must stop at the code pane.
        Session.client().register("Fresh", fresh, Harness.PASSWORD, Session.device())
        signIn(fresh, Harness.PASSWORD); idle()
        // Pane 3 is the e-mail code step; its text names the address the code went to.
        assertEquals(3, pane())
        assertTrue(act.findViewById<android.widget.TextView>(R.id.codeText).text.contains(fresh))
    }

    @Test
    fun registerAndVerifySignsIn() {
        Harness.boot()
        val email = "new.${System.nanoTime()}@test.org"
        open()
        tap(R.id.goRegister)
        type(R.id.regName, "Nadia"); type(R.id.regEmail, email); type(R.id.regPassword, "short")
        tap(R.id.doRegister)
        // "short" breaks the password rule, checked locally before any request.
        assertEquals(act.getString(R.string.password_rule), error(R.id.regPasswordLayout))
        type(R.id.regPassword, Harness.PASSWORD); tap(R.id.doRegister); idle()
        assertEquals(3, pane())

        // A resend right away is refused with the server's wait message.
        tap(R.id.codeResend); idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Try again in"))

        // The code the server last issued for this address.
        type(R.id.codeInput, Harness.server.lastCode(email)!!); tap(R.id.doCode)
        landsOnMain(email)
        assertEquals("Nadia", Session.user.name)
        val wm = WorkManager.getInstance(act)
        // Signing in enqueues exactly one unique "feed" work.
        assertEquals(1, wm.getWorkInfosForUniqueWork("feed").get().size)
    }

    @Test
    fun secondStepWithATotpCodeAndTrust() {
        Harness.boot()
        val email = Harness.account()
        val acc = Harness.server.account(email)!!
        // Giving the account a TOTP secret and switching two-factor on makes sign-in stop at pane
        // 4.
        acc.totpSecret = "12345678901234567890".toByteArray()
        acc.twofa = true
        open()
        signIn(email, Harness.PASSWORD); idle()
        assertEquals(4, pane())
        val chips = act.findViewById<ChipGroup>(R.id.tfMethods)
        assertEquals(listOf("totp", "email", "recovery"), (0 until chips.childCount).map { chips.getChildAt(it).tag })
        // With the TOTP chip selected there is nothing to send, so the send button is hidden.
        assertEquals(View.GONE, act.findViewById<View>(R.id.tfSend).visibility)

        // The e-mail method sends a code to the masked address.
        chips.getChildAt(1).performClick()
        tap(R.id.tfSend); idle()
        // Only the first character of the local part stays: for an address starting with "a" the
        // toast expects "a***@test.org".
        assertEquals(act.getString(R.string.tf_sent_text, email.take(1) + "***@test.org"), ShadowToast.getTextOfLatestToast())
        // Back to TOTP so the code typed next is checked as a TOTP code.
        chips.getChildAt(0).performClick()

        type(R.id.tfCode, "1"); tap(R.id.doTwofa); idle()
        assertEquals("The code is not right.", error(R.id.tfLayout))

        type(R.id.tfCode, totp(acc.totpSecret))
        // Ticking trust should add this device's uid to the account's trusted list.
        act.findViewById<View>(R.id.tfTrust).performClick()
        tap(R.id.doTwofa)
        landsOnMain(email)
        assertTrue(Session.device().uid in acc.trusted)
    }

    @Test
    fun passwordResetThenSignInWithTheNewOne() {
        Harness.boot()
        val email = Harness.account()
        open()
        tap(R.id.goSignIn); type(R.id.inEmail, email); tap(R.id.goForgot)
        // The address typed on the sign-in pane carries over to the reset pane.
        assertEquals(email, act.findViewById<EditText>(R.id.fgEmail).text.toString())
        tap(R.id.doForgot); idle()
        // The second step, code and new password, appears only once the server has sent the code.
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.fgStep2).visibility)

        // "seven77" also breaks the password rule, so the reset stays refused until a valid one is
        // typed.
        type(R.id.fgCode, Harness.server.lastCode(email)!!); type(R.id.fgPassword, "seven77")
        tap(R.id.doForgot)
        assertEquals(act.getString(R.string.password_rule), error(R.id.fgPasswordLayout))
        type(R.id.fgPassword, "new-password-1"); tap(R.id.doForgot); idle()
        assertEquals(act.getString(R.string.forgot_done), ShadowToast.getTextOfLatestToast())
        // A finished reset returns to the sign-in pane, where the e-mail is still filled in.
        assertEquals(1, pane())

        // The old password is now refused with the server's "bad_login" key.
        val old = runCatching { Session.client().login(email, Harness.PASSWORD, Session.device()) }
        assertEquals("bad_login", (old.exceptionOrNull() as ApiException).key)
        type(R.id.inPassword, "new-password-1"); tap(R.id.doSignIn)
        landsOnMain(email)
    }

    /** RFC 6238 with HMAC-SHA1, 30 s steps, 6 digits. */
    private fun totp(key: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")) }
        // The step counter is epoch milliseconds divided by 30 000, written as 8 big-endian bytes.
        val h = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array())
        // Dynamic truncation: the low 4 bits of the last byte pick an offset from 0 to 15.
        val o = h[h.size - 1].toInt() and 0xf
        // Four bytes from that offset, read big-endian, with the sign bit masked to give a 31-bit
        // value.
        val v = ByteBuffer.wrap(h, o, 4).int and 0x7fffffff
        // The last six decimal digits, zero-padded: 42 becomes "000042".
        return "%06d".format(v % 1_000_000)
    }
}
