/*
 * Runs the whole sign-in screen by switching a ViewFlipper between six panes whose child indexes
 * are the STEP_ constants. Each submit checks the working flag, calls busy(true) and hands Ui.io
 * three lambdas: run makes the client call, done receives an ApiException, and ok receives the
 * result. Sign-in can branch to the code pane (for an unverified account) or the second-factor
 * pane (which holds a ticket), and registration leads to the code pane. Successful sign-in,
 * verification and second-factor attempts all end in done(), which stores the session, fetches
 * sync settings, schedules the workers and replaces the task with MainActivity. The current pane
 * and codeEmail are saved across recreation, but the two-step ticket is not.
 */
package com.welmelix.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.welmelix.app.R
import com.welmelix.app.core.ApiClient
import com.welmelix.app.core.ApiException
import com.welmelix.app.core.AuthResult
import com.welmelix.app.core.CodeSent
import com.welmelix.app.core.TwoStep
import com.welmelix.app.data.Session
import com.welmelix.app.work.CameraUploadWorker
import com.welmelix.app.work.FeedWorker
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputLayout

/**
 * The whole pre-session flow on one screen — sign in, sign up, verify, two-step, password reset.
 * Each pane is a child of a [ViewFlipper]; the current pane and the verification email survive
 * recreation.
 */
class SignInActivity : AppCompatActivity() {

    /**
     * Only step() changes the displayed child, so the child index here always equals one of the
     * STEP_ constants.
     */
    private lateinit var flipper: ViewFlipper
    private lateinit var busy: LinearProgressIndicator
    /**
     * Hidden on the welcome pane and shown on every other pane; step() keeps it in line with the
     * pane.
     */
    private lateinit var back: MaterialButton

    /** A sign-in that demands a second factor hands back a ticket, not a token. */
    private var ticket: TwoStep? = null

    /** Email the verification code was sent to; used by verify and resend. */
    private var codeEmail = ""

    /**
     * Checked at the top of every submit and send action so that only one request runs at a time;
     * only busy() changes it.
     */
    private var working = false

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)
        Ui.insets(findViewById(R.id.signScroll), top = true, bottom = true)

        flipper = findViewById(R.id.flipper)
        busy = findViewById(R.id.signBusy)
        back = findViewById(R.id.signBack)

        // Step wiring. "Register" is refused up front on a server that doesn't allow it.
        findViewById<View>(R.id.goSignIn).setOnClickListener { step(STEP_SIGNIN) }
        // A second link back to sign-in on another pane; it behaves the same as goSignIn.
        findViewById<View>(R.id.goSignIn2).setOnClickListener { step(STEP_SIGNIN) }
        findViewById<View>(R.id.goRegister).setOnClickListener { register() }
        findViewById<View>(R.id.goRegister2).setOnClickListener { register() }
        // The reset pane picks its step from fgStep2's visibility, so it is put back to its first
        // step each time it opens, with the email copied over from the sign-in field.
        findViewById<View>(R.id.goForgot).setOnClickListener {
            field(R.id.fgEmail).setText(field(R.id.inEmail).text)
            findViewById<View>(R.id.fgStep2).visibility = View.GONE
            findViewById<MaterialButton>(R.id.doForgot).setText(R.string.forgot_send)
            step(STEP_FORGOT)
        }

        findViewById<View>(R.id.doSignIn).setOnClickListener { signIn() }
        findViewById<View>(R.id.doRegister).setOnClickListener { doRegister() }
        findViewById<View>(R.id.doCode).setOnClickListener { doCode() }
        findViewById<View>(R.id.codeResend).setOnClickListener { resend() }
        findViewById<View>(R.id.doTwofa).setOnClickListener { doTwofa() }
        findViewById<View>(R.id.tfSend).setOnClickListener { sendTwofa() }
        findViewById<View>(R.id.doForgot).setOnClickListener { doForgot() }
        findViewById<View>(R.id.signPowered).setOnClickListener { Ui.openUrl(this, POWERED_BY) }
        findViewById<View>(R.id.regTerms).setOnClickListener { Ui.openUrl(this, "terms") }
        back.setOnClickListener { goBack() }

        // The keyboard's Done action submits the pane.
        field(R.id.inPassword).setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { signIn(); true } else false
        }
        field(R.id.codeInput).setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { doCode(); true } else false
        }
        field(R.id.tfCode).setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) { doTwofa(); true } else false
        }

        // Hand last time's email over, but not last time's secrets.
        field(R.id.inEmail).setText(Session.lastEmail)

        // Stays enabled for the whole activity. On the welcome pane it closes the screen; anywhere
        // else it goes back one pane the same way the on-screen back button does.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (flipper.displayedChild == STEP_WELCOME) finish() else goBack()
            }
        })

        // Saved state wins over the remembered email. With neither, the flipper keeps whatever
        // child the layout shows first.
        when {
            savedInstanceState != null -> {
                codeEmail = savedInstanceState.getString("codeEmail", "")
                // The two-step ticket isn't saved, so that pane restarts at sign-in.
                val to = savedInstanceState.getInt("step", STEP_WELCOME)
                // For example, a saved step of 4 (two-step) is restored as 1 (sign-in), because
                // the ticket that pane needs is gone.
                step(if (to == STEP_TWOFA) STEP_SIGNIN else to)
            }
            // A remembered email goes straight to the sign-in pane.
            Session.lastEmail.isNotEmpty() -> step(STEP_SIGNIN)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the displayed child index, which is one of the STEP_ constants, so the restore
        // code can feed it straight back into step().
        outState.putInt("step", flipper.displayedChild)
        outState.putString("codeEmail", codeEmail)
    }

    private fun field(id: Int) = findViewById<EditText>(id)
    private fun layout(id: Int) = findViewById<TextInputLayout>(id)

    /**
     * The art shows on welcome, and on other panes only when the screen is taller than 720 dp. For
     * example, 1920 px at density 3 is 640 dp, so the art is hidden; 2400 px at density 2.625 is
     * about 914 dp, so it stays visible.
     */
    private fun step(to: Int) {
        flipper.displayedChild = to
        back.visibility = if (to == STEP_WELCOME) View.GONE else View.VISIBLE
        findViewById<View>(R.id.signArt).visibility =
            if (to == STEP_WELCOME ||
                resources.displayMetrics.heightPixels / resources.displayMetrics.density > 720f)
                View.VISIBLE else View.GONE
    }

    /**
     * Sign-in and register go back to welcome, while the code, two-step and reset panes all go
     * back to sign-in.
     */
    private fun goBack() = when (flipper.displayedChild) {
        STEP_WELCOME -> finish()
        STEP_SIGNIN, STEP_REGISTER -> step(STEP_WELCOME)
        else -> step(STEP_SIGNIN)
    }

    private fun register() {
        // Refused before the form when the server doesn't allow registration.
        if (!Session.server.allowRegister) {
            Toast.makeText(this, R.string.register_closed, Toast.LENGTH_LONG).show()
            return
        }
        step(STEP_REGISTER)
    }

    /**
     * INVISIBLE rather than GONE keeps the bar's space, so the layout doesn't jump. The resend and
     * send-code buttons aren't in this list; the working flag guards them instead.
     */
    private fun busy(on: Boolean) {
        working = on
        busy.visibility = if (on) View.VISIBLE else View.INVISIBLE
        intArrayOf(R.id.doSignIn, R.id.doRegister, R.id.doCode, R.id.doTwofa, R.id.doForgot)
            .forEach { findViewById<View>(it).isEnabled = !on }
    }

    /**
     * Clears the error on every field on every pane, not just the current one, so an error from an
     * earlier pane doesn't stay behind.
     */
    private fun clearErrors() {
        intArrayOf(R.id.inEmailLayout, R.id.inPasswordLayout, R.id.regNameLayout, R.id.regEmailLayout,
            R.id.regPasswordLayout, R.id.codeLayout, R.id.tfLayout, R.id.fgEmailLayout,
            R.id.fgCodeLayout, R.id.fgPasswordLayout,
        ).forEach { layout(it).error = null }
    }

    /** Show the error on the given field, or as a toast when there's no field to blame. */
    private fun say(e: ApiException, lay: Int = 0) {
        // Network failures get their own text; everything else goes through ErrorTexts.
        val text = if (e.key == "network") getString(R.string.error_network) else ErrorTexts.of(this, e)
        // A lay of 0 means no field, so the text goes to a toast.
        if (lay != 0) layout(lay).error = text else Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    // ---- pane 1 — sign in

    private fun signIn() {
        if (working) return
        clearErrors()
        val email = field(R.id.inEmail).text.toString().trim()
        val password = field(R.id.inPassword).text.toString()
        // The only email check here is for an "@"; anything else is left to the server.
        if (!email.contains("@")) { layout(R.id.inEmailLayout).error = getString(R.string.error_email); return }
        if (password.isEmpty()) { layout(R.id.inPasswordLayout).error = getString(R.string.error_empty); return }

        busy(true)
        // The client is taken once, so done() stores the same instance that made the login call.
        val client = Session.client()
        // For an unverified account, the code pane uses the email the server returns, or the typed
        // email if that comes back empty. A second-factor demand opens the two-step pane with a
        // ticket built from the error data.
        Ui.io(this, this,
            run = { client.login(email, password, Session.device()) },
            done = { e ->
                busy(false)
                when (e.key) {
                    "bad_login" -> say(e, R.id.inPasswordLayout)
                    "2fa" -> twofa(TwoStep.from(e.data))
                    "unverified" -> CodeSent.from(e.data).let { code(if (it.email.isEmpty()) it.copy(email = email) else it) }
                    else -> say(e)
                }
            },
            ok = { r -> done(client, r) },
        )
    }

    // ---- panes 2 and 3 — register, then the 6-digit code

    private fun doRegister() {
        if (working) return
        clearErrors()
        val name = field(R.id.regName).text.toString().trim()
        val email = field(R.id.regEmail).text.toString().trim()
        val password = field(R.id.regPassword).text.toString()
        if (name.isEmpty()) { layout(R.id.regNameLayout).error = getString(R.string.error_empty); return }
        if (!email.contains("@")) { layout(R.id.regEmailLayout).error = getString(R.string.error_email); return }
        // Eight characters is the minimum, the same rule the reset step enforces.
        if (password.length < 8) { layout(R.id.regPasswordLayout).error = getString(R.string.password_rule); return }

        busy(true)
        // Success leads to the code pane rather than a session, falling back to the typed email
        // when the server returns an empty one.
        Ui.io(this, this,
            run = { Session.client().register(name, email, password, Session.device()) },
            // An existing or invalid email is shown on the email field.
            done = { e -> busy(false); say(e, if (e.key == "exists" || e.key == "email") R.id.regEmailLayout else 0) },
            ok = { c -> busy(false); code(if (c.email.isEmpty()) c.copy(email = email) else c) },
        )
    }

    private fun code(c: CodeSent) {
        // Stored here because doCode and resend both send it, and onSaveInstanceState saves it.
        codeEmail = c.email
        findViewById<TextView>(R.id.codeText).text = getString(R.string.code_text, c.email)
        field(R.id.codeInput).setText("")
        step(STEP_CODE)
        // Focus goes to the code field so the user can type the code at once.
        field(R.id.codeInput).requestFocus()
    }

    private fun doCode() {
        if (working) return
        clearErrors()
        val code = field(R.id.codeInput).text.toString().trim()
        // Only the length is checked, after trimming: "12345" or "1234567" is refused before any
        // request.
        if (code.length != 6) { layout(R.id.codeLayout).error = getString(R.string.code_six); return }
        busy(true)
        val client = Session.client()
        Ui.io(this, this,
            run = { client.verify(codeEmail, code, Session.device()) },
            // Verification errors show on the code field.
            done = { e -> busy(false); say(e, R.id.codeLayout) },
            ok = { r -> done(client, r) },
        )
    }

    private fun resend() {
        // Does nothing without an email to resend to, and does nothing while another request is
        // running.
        if (working || codeEmail.isEmpty()) return
        busy(true)
        Ui.io(this, this,
            run = { Session.client().verifyResend(codeEmail) },
            done = { e -> busy(false); say(e) },
            ok = { r ->
                busy(false)
                val text = when {
                    // If the server reports the code was sent, the standard text shows; otherwise
                    // its own message shows, or, if that is empty, a wait text built from
                    // resendIn.
                    r.sent -> getString(R.string.code_sent_again)
                    r.message.isNotEmpty() -> r.message
                    else -> getString(R.string.code_wait, r.resendIn)
                }
                Toast.makeText(this, text, Toast.LENGTH_LONG).show()
            },
        )
    }

    // ---- pane 4 — the second factor, its method chosen in a ChipGroup

    private fun twofa(t: TwoStep) {
        // Kept here because sendTwofa and doTwofa both need it.
        ticket = t
        val group = findViewById<ChipGroup>(R.id.tfMethods)
        // The chip group is rebuilt each time, since a later sign-in can bring a different list of
        // methods.
        group.removeAllViews()
        val labels = mapOf("totp" to R.string.tf_totp, "email" to R.string.tf_email,
            "sms" to R.string.tf_sms, "whatsapp" to R.string.tf_whatsapp, "recovery" to R.string.tf_recovery)
        // An empty method list becomes a single totp chip. An unknown method gets the totp label
        // but keeps its own name as the tag, and that tag is what is sent to the server.
        t.methods.ifEmpty { listOf("totp") }.forEach { m ->
            group.addView(Chip(this).apply {
                text = getString(labels[m] ?: R.string.tf_totp)
                tag = m
                isCheckable = true
                // Each chip needs its own id, because method() finds the checked chip through
                // checkedChipId.
                id = View.generateViewId()
            })
        }
        (group.getChildAt(0) as? Chip)?.isChecked = true
        // Changing the method updates the hint text and the send button's visibility.
        group.setOnCheckedStateChangeListener { _, _ -> twofaText() }
        twofaText()
        field(R.id.tfCode).setText("")
        step(STEP_TWOFA)
    }

    private fun method(): String {
        val group = findViewById<ChipGroup>(R.id.tfMethods)
        // Falls back to totp when no chip is checked or the tag isn't a String.
        return group.findViewById<Chip>(group.checkedChipId)?.tag as? String ?: "totp"
    }

    private fun twofaText() {
        val m = method()
        val sentTo = ticket?.sentTo.orEmpty()
        findViewById<TextView>(R.id.tfText).text = when {
            m == "totp" -> getString(R.string.tf_totp_text)
            m == "recovery" -> getString(R.string.tf_recovery_text)
            // For example, sms with no sentTo shows the send prompt; once sendTwofa records a
            // destination, the same method shows the sent-to text.
            sentTo.isNotEmpty() -> getString(R.string.tf_sent_text, sentTo)
            else -> getString(R.string.tf_send_text)
        }
        // Only methods that deliver a code get a send button; TOTP and recovery don't.
        findViewById<View>(R.id.tfSend).visibility =
            if (m == "totp" || m == "recovery") View.GONE else View.VISIBLE
    }

    /**
     * The server's "sent.to" value, or an empty one if it is missing, is stored on a copy of the
     * ticket, so the hint and toast name where the code went.
     */
    private fun sendTwofa() {
        if (working) return
        // Without a ticket there is nothing to send against, so nothing happens.
        val t = ticket ?: return
        val m = method()
        busy(true)
        Ui.io(this, this,
            run = { Session.client().login2faSend(t.ticket, m) },
            done = { e -> busy(false); say(e) },
            ok = { j ->
                busy(false)
                val to = j.optJSONObject("sent")?.optString("to").orEmpty()
                ticket = t.copy(sentTo = to)
                twofaText()
                Toast.makeText(this, getString(R.string.tf_sent_text, to), Toast.LENGTH_SHORT).show()
            },
        )
    }

    private fun doTwofa() {
        if (working) return
        val t = ticket ?: return
        clearErrors()
        // Spaces are removed so that a code typed as "123 456" is sent as "123456".
        val code = field(R.id.tfCode).text.toString().trim().replace(" ", "")
        if (code.isEmpty()) { layout(R.id.tfLayout).error = getString(R.string.error_empty); return }
        busy(true)
        val client = Session.client()
        // The trust choice is read here, when the code is submitted.
        val trust = findViewById<MaterialCheckBox>(R.id.tfTrust).isChecked
        Ui.io(this, this,
            run = { client.login2fa(t.ticket, method(), code, trust, Session.device()) },
            done = { e ->
                busy(false)
                // An expired ticket sends the user back to sign in.
                if (e.key == "ticket_expired") {
                    // The error goes to a toast rather than to the code field, because the pane is
                    // about to be left.
                    Toast.makeText(this, ErrorTexts.of(this, e), Toast.LENGTH_LONG).show()
                    step(STEP_SIGNIN)
                } else say(e, R.id.tfLayout)
            },
            ok = { r -> done(client, r) },
        )
    }

    // ---- pane 5 — password reset, the second step revealed by the first's success

    private fun doForgot() {
        if (working) return
        clearErrors()
        val email = field(R.id.fgEmail).text.toString().trim()
        if (!email.contains("@")) { layout(R.id.fgEmailLayout).error = getString(R.string.error_email); return }
        val second = findViewById<View>(R.id.fgStep2)
        busy(true)

        // While fgStep2 is hidden, the first step runs: it asks for a code and, on success,
        // reveals the code and new-password fields and changes the button text.
        if (second.visibility != View.VISIBLE) {
            Ui.io(this, this,
                run = { Session.client().passwordForgot(email) },
                done = { e -> busy(false); say(e) },
                ok = {
                    busy(false)
                    second.visibility = View.VISIBLE
                    findViewById<TextView>(R.id.fgText).text = getString(R.string.forgot_sent, email)
                    findViewById<MaterialButton>(R.id.doForgot).setText(R.string.forgot_save)
                },
            )
            // Returns so that the reset request below doesn't also run on the first step.
            return
        }

        // The code isn't checked here; a bad code comes back as a server error shown on the code
        // field.
        val code = field(R.id.fgCode).text.toString().trim()
        val password = field(R.id.fgPassword).text.toString()
        // busy() was already turned on before the branch, so it has to be turned off before
        // returning.
        if (password.length < 8) {
            busy(false)
            layout(R.id.fgPasswordLayout).error = getString(R.string.password_rule)
            return
        }
        Ui.io(this, this,
            run = { Session.client().passwordReset(email, code, password) },
            done = { e -> busy(false); say(e, R.id.fgCodeLayout) },
            ok = {
                busy(false)
                Toast.makeText(this, R.string.forgot_done, Toast.LENGTH_LONG).show()
                field(R.id.inEmail).setText(email)
                field(R.id.inPassword).setText("")
                step(STEP_SIGNIN)
            },
        )
    }

    /** Saves the session, syncs settings, starts background work and opens the main screen. */
    private fun done(client: ApiClient, r: AuthResult) {
        // The session is stored first, and then the sync call goes through Session.api.
        Session.signIn(client, r)
        // Fetch the sync settings; only a plan refusal of the mobile feature is reported.
        Ui.io(this, this,
            run = {
                try { Session.updateSync(Session.api.syncMe()); null }
                catch (e: ApiException) { if (e.key == "feature") e else null }
            },
            done = { busy(false) },
            ok = { refused ->
                busy(false)
                if (refused != null) Toast.makeText(this, getString(R.string.mobile_not_in_plan), Toast.LENGTH_LONG).show()
                CameraUploadWorker.schedule(this)
                FeedWorker.schedule(this)
                // Run the feed once right away instead of waiting for the periodic run.
                FeedWorker.now(this)
                startActivity(Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            },
        )
    }

    companion object {
        /**
         * These values are child indexes, so they must match the order of the panes inside the
         * flipper in activity_signin.
         */
        private const val STEP_WELCOME = 0
        private const val STEP_SIGNIN = 1
        private const val STEP_REGISTER = 2
        private const val STEP_CODE = 3
        private const val STEP_TWOFA = 4
        private const val STEP_FORGOT = 5

        /**
         * Opened from the signPowered link on this screen.
         */
        const val POWERED_BY = "https://maker.example/powered-by"
    }
}
