/*
 * Inflates activity_main outside any activity and checks the bottom navigation holds the Files,
 * Photos, Shared and Account tab ids in that order.
 */
package com.welmelix.app.ui

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.robolectric.RuntimeEnvironment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.welmelix.app.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun mainLayoutInflatesWithTheFourTabs() {
        // The app theme is applied through a ContextThemeWrapper, because Material views refuse to
        // inflate without a Material theme.
        val themed = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_WelmeLix)
        val root = LayoutInflater.from(themed).inflate(R.layout.activity_main, null)
        val nav = root.findViewById<BottomNavigationView>(R.id.nav)
        val ids = (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId }
        assertEquals(listOf(R.id.tabFiles, R.id.tabPhotos, R.id.tabShared, R.id.tabAccount), ids)
    }
}
