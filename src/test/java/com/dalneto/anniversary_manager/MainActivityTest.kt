/*
 * Starts MainActivity and expects each of the three Dart channels to answer the start method with
 * "ok".
 */
package com.dalneto.anniversary_manager

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startAnswersOkOnEachChannel() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // This is the messenger of the activity's own Flutter engine, which is where the test
        // sends its channel calls.
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        for (channel in listOf("android_app_retain", "android_alarm_retain", "android_widget_retain")) {
            assertEquals("ok", messenger.callFromDart(channel, "start").value)
        }
    }
}
