/*
 * Plays the Dart side of the "android_widget_retain" channel through the messenger from
 * TestSupport.launch. Checks each reply, the shared preferences from WidgetProvider.getPrefs, the
 * broadcast sent to a provider, and the calls native code sends back to Dart. Each test launches
 * its own activity, so the recorded calls start empty. Results of battery requests arrive as later
 * calls on other channels, not as the reply.
 */
package com.dalneto.anniversary_manager.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.app
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class WidgetChannelTest {
    /**
     * Replies are read through Reply: value on success, errorCode on error.
     */
    private fun BinaryMessenger.widget(method: String, argument: Any? = null) =
        callFromDart("android_widget_retain", method, argument)

    /**
     * A getter, so each read fetches the preferences from the current app.
     */
    private val prefs get() = WidgetProvider.getPrefs(app)

    @Test
    fun putAndGetWidgetDataKeepEachType() {
        val (_, messenger) = TestSupport.launch()
        // Each value is a String, Int, Boolean, Float or Double; every put answers true and the
        // get returns the same type, not a widened one.
        for (value in listOf("text", 7, true, 1.5f, 2.25)) {
            assertEquals(true, messenger.widget("putWidgetData", mapOf("key" to "k", "value" to value)).value)
            assertEquals(value, messenger.widget("getWidgetData", mapOf("key" to "k")).value)
        }
        // The last value written, a Double, is stored as a long holding its raw IEEE 754 bits
        // under the same key.
        assertEquals(2.25.toRawBits(), prefs.getLong("k", 0))
        // A List is not a storable type: the put answers false and writes nothing.
        assertEquals(false, messenger.widget("putWidgetData", mapOf("key" to "list", "value" to listOf(1))).value)
        assertTrue(!prefs.contains("list"))
        // A put missing either the value or the key answers false.
        assertEquals(false, messenger.widget("putWidgetData", mapOf("key" to "k")).value)
        assertEquals(false, messenger.widget("putWidgetData", mapOf("value" to 1)).value)

        // An absent key gives back defaultValue; a call with no key answers false even when a
        // default is given.
        assertEquals("fallback", messenger.widget("getWidgetData", mapOf("key" to "absent", "defaultValue" to "fallback")).value)
        assertEquals(false, messenger.widget("getWidgetData", mapOf("defaultValue" to 1)).value)
    }

    @Test
    fun updateWidgetSendsTheProviderItsPlacedIds() {
        val (_, messenger) = TestSupport.launch()
        val component = ComponentName(app, AppWidgetCustom2x1Provider::class.java)
        // Binding id 12 is what lets the update list it in EXTRA_APPWIDGET_IDS.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(12, component)
        // The short name resolves to the provider class in the widget package.
        assertEquals(true, messenger.widget("updateWidget", mapOf("name" to "widget.AppWidgetCustom2x1Provider")).value)
        val sent = shadowOf(app).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.action)
        assertEquals(component, sent.component)
        assertArrayEquals(intArrayOf(12), sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS))
        // A name with no matching class answers the error code -3.
        assertEquals("-3", messenger.widget("updateWidget", mapOf("name" to "widget.Missing")).errorCode)
    }

    @Test
    fun batteryOptimizationRequestsAndResults() {
        val (activity, messenger) = TestSupport.launch()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // The check answers by calling Dart on "android_app_retain" with false, since the power
        // shadow starts with optimizations not ignored.
        messenger.widget("checkIgnoreBatteryOptimization")
        assertEquals(BinaryMessenger.Message("android_app_retain", "checkIgnoreBatteryOptimizationResult", false),
            messenger.sentToDart.single())

        // The request opens the system prompt for this package with request code 1001 and stores
        // false under the result key before any answer.
        messenger.widget("requestIgnoreBatteryOptimization")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1001, request.requestCode)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        assertEquals(false, prefs.getBoolean("requestIgnoreBatteryOptimizationResult", true))

        // Both permissions are granted before the result arrives. The result handler reads the
        // current state, stores true and sends both results on "android_alarm_retain".
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(prefs.getBoolean("requestIgnoreBatteryOptimizationResult", false))
        assertEquals(listOf("requestIgnoreBatteryOptimizationResult" to true, "requestScheduleExactAlarmResult" to true),
            messenger.sentToDart.drop(1).map { it.method to it.arguments })
        assertTrue(messenger.sentToDart.drop(1).all { it.channel == "android_alarm_retain" })

        // While optimizations are already ignored, no prompt is started. A stored
        // "ignoreBatteryOptimization" of false also suppresses the prompt once they are no longer
        // ignored.
        messenger.widget("requestIgnoreBatteryOptimization")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        prefs.edit().putBoolean("ignoreBatteryOptimization", false).apply()
        messenger.widget("requestIgnoreBatteryOptimization")
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // The send path opens the general settings list with code 1002. Its result reports the
        // current state: false for battery and true for exact alarms.
        messenger.widget("sendIgnoreBatteryOptimization")
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(1002 to Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, settings.requestCode to settings.intent.action)
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        // Skips the first check call and the two results from the 1001 request.
        assertEquals(listOf("requestIgnoreBatteryOptimizationResult" to false, "requestScheduleExactAlarmResult" to true),
            messenger.sentToDart.drop(3).map { it.method to it.arguments })
    }
}
