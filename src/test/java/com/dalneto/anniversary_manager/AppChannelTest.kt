/*
 * Checks three app-channel methods. actionView starts an ACTION_VIEW activity only for a string
 * argument and puts that string in the intent data. log leaves the call unanswered, and
 * sendToBackground moves the activity's task to the back.
 */
package com.dalneto.anniversary_manager

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppChannelTest {
    @Test
    fun actionViewOpensAStringUrlAndSendToBackgroundMovesTheTaskBack() {
        val (activity, messenger) = TestSupport.launch()
        // An Int argument is expected to start no activity.
        messenger.callFromDart("android_app_retain", "actionView", 5)
        assertNull(shadowOf(activity).nextStartedActivity)
        messenger.callFromDart("android_app_retain", "actionView", "https://example.org/page")
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/page", view.dataString)

        // log must not move the task either, so the later assertion shows that sendToBackground is
        // what moved it.
        assertFalse(messenger.callFromDart("android_app_retain", "log", "message").answered)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        messenger.callFromDart("android_app_retain", "sendToBackground")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }
}
