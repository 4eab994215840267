/*
 * Boots the harness with no signIn call, runs MainActivity through its full setup and checks that
 * the next activity it starts is SignInActivity, compared by class name.
 */
package com.welmelix.app.ui

import com.welmelix.app.Harness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun signedOutGoesToSignIn() {
        Harness.boot()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(SignInActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
