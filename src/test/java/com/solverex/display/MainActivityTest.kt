/*
 * Boots MainActivity under Robolectric and checks that it builds a Capacitor web view bridge and
 * sets the window flag that keeps the screen on.
 */
package com.solverex.display

import android.view.WindowManager
import com.getcapacitor.CapacitorWebView
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheBridgeAndKeepsTheScreenOn() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.bridge.webView is CapacitorWebView)
        // Masking the window flags leaves a nonzero value only when FLAG_KEEP_SCREEN_ON is set.
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
