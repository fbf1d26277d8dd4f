/*
 * Checks three shared rules in one test: click throttling against Robolectric's controllable
 * clock, the contrast color choice, and the application's name and endpoint defaults together with
 * their setters.
 */
package com.garberen.android.core

import android.graphics.Color
import android.view.View
import com.garberen.android.Application
import com.garberen.android.util.ColorUtils.contrastColor
import com.garberen.android.util.ThrottledClickListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock.advanceBy
import java.time.Duration.ofMillis

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {
    @Test
    fun throttleContrastAndEndpointDefaults() {
        var n = 0
        val l = object : ThrottledClickListener(500) { override fun onThrottledClick(v: View) { n++ } }
        val v = View(Application.getInstance())
        // 499 ms after a handled click is dropped, 500 ms counts, 400 after that is dropped
        assertEquals(listOf(1, 1, 2, 2), listOf(0L, 499, 1, 400).map { advanceBy(ofMillis(it)); l.onClick(v); n })

        // LTGRAY has 204 in every channel, giving brightness 204 > 150, so black. GRAY has 136,
        // which is below 150, so white.
        assertEquals(Color.BLACK to Color.WHITE, contrastColor(Color.LTGRAY) to contrastColor(Color.GRAY))

        val app = Application.getInstance()
        assertEquals("Residences" to "http://localhost:8080/", app.appName to app.endpoint)
        app.appName = "Harbor"; app.endpoint = "http://h/"
        assertEquals("Harbor" to "http://h/", app.appName to app.endpoint)
        // An empty name is not kept; the getter falls back to the default.
        app.appName = ""
        assertEquals("Residences", app.appName)
    }
}
