/*
 * Tests the alarm channel's sound, notification-channel, permission and foreground-service
 * methods. Calls from Dart are answered directly. Outcomes that arrive later, such as a finished
 * sound or a settings screen's result, are sent back to Dart as method calls that the test reads
 * from sentToDart. Settings screens are answered through the shadow activity with RESULT_OK after
 * the test changes the permission they concern.
 */
package com.dalneto.anniversary_manager.alarm

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import com.dalneto.anniversary_manager.MainActivity
import com.dalneto.anniversary_manager.R
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.app
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AlarmSoundAndPermissionsTest {
    private fun BinaryMessenger.alarm(method: String, argument: Any? = null) =
        callFromDart("android_alarm_retain", method, argument)

    /**
     * Lists the method and argument of each call sent to Dart, in order.
     */
    private fun BinaryMessenger.toDart() = sentToDart.map { it.method to it.arguments }

    /**
     * Checks the pending request's code and action, then delivers RESULT_OK so the activity's
     * result handling runs.
     */
    private fun MainActivity.answer(expectedCode: Int, action: String) {
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(expectedCode, request.requestCode)
        assertEquals(action, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    @Test
    fun soundUrisPlayAndStop() {
        val (activity, messenger) = TestSupport.launch()
        assertEquals("content://settings/system/alarm_alert", messenger.alarm("requestAlarmDefaultUri").value)

        val bell = ContentValues()
        bell.put(MediaStore.Audio.Media.TITLE, "Bell")
        bell.put("title_key", "bell")
        bell.put(MediaStore.Audio.Media.IS_ALARM, 1)
        // Inserts an internal audio row flagged IS_ALARM, which requestAlarmUris is expected to
        // list.
        val id = ContentUris.parseId(activity.contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, bell)!!).toInt()
        val uris = messenger.alarm("requestAlarmUris").value as Map<*, *>
        // Entries are keyed by the media id and hold the id, the title and a content URI.
        val (soundId, title, uri) = uris[id] as List<*>
        assertEquals(listOf(id, "Bell"), listOf(soundId, title))
        assertTrue(uri.toString(), uri.toString().startsWith("content://media/"))

        val sound = "content://media/internal/audio/media/3"
        // A 2-second source, so three seconds of looper time run past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), ShadowMediaPlayer.MediaInfo(2000, 0))
        // An empty path answers false and plays nothing.
        assertEquals(false, messenger.alarm("playSound", "").value)
        assertEquals(true, messenger.alarm("playSound", sound).value)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Completion is reported once, as playSoundComplete with true.
        assertEquals(listOf("playSoundComplete" to true), messenger.toDart())

        assertEquals(true, messenger.alarm("playSound", sound).value)
        messenger.alarm("stopSound")
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // Stopping before the end sends no second completion, so only the earlier message remains.
        assertEquals(1, messenger.sentToDart.size)
    }

    @Test
    fun notificationPermissionsAndChannel() {
        val (activity, messenger) = TestSupport.launch()
        // The channel is created under channel_alarm with the name and description strings.
        assertEquals(true, messenger.alarm("createChannelAlarm").value)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = manager.getNotificationChannel("channel_alarm")
        assertEquals(app.getString(R.string.alarm_notification_channel_alarm_name), channel.name)
        assertEquals(app.getString(R.string.alarm_notification_channel_alarm_description), channel.description)

        shadowOf(manager).setNotificationsEnabled(false)
        assertEquals(false, messenger.alarm("areNotificationsEnabled").value)

        // Expected answers are 2 when the permission is requested under code 1101, 1 once a
        // rationale should be shown, and 0 once it is granted.
        assertEquals(2, messenger.alarm("requestPermissionPostNotification").value)
        assertEquals(1101, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        assertEquals(1, messenger.alarm("requestPermissionPostNotification").value)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(0, messenger.alarm("requestPermissionPostNotification").value)

        shadowOf(manager).setNotificationsEnabled(true)
        ShadowSettings.setCanDrawOverlays(true)
        messenger.alarm("requestAppNotifications")
        // The app notification settings screen uses code 1102. Its result reaches Dart as true,
        // and with overlays allowed the foreground service is started.
        activity.answer(1102, Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        assertEquals(listOf("requestAppNotificationsResult" to true), messenger.toDart())
        assertEquals(AlarmForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun overlayAndExactAlarmPermissionsReportTheirResults() {
        val (activity, messenger) = TestSupport.launch()
        assertEquals(false, messenger.alarm("canDrawOverlays").value)
        assertEquals(true, messenger.alarm("requestDrawOverlays").value)
        ShadowSettings.setCanDrawOverlays(true)
        // The overlay screen uses code 1104; once overlays are allowed, its result also starts the
        // foreground service.
        activity.answer(1104, Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        assertEquals(AlarmForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        assertEquals(false, messenger.alarm("canScheduleExactAlarm").value)
        messenger.alarm("requestScheduleExactAlarm")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The exact-alarm screen uses code 1103, and each screen's result reaches Dart once, in
        // request order.
        activity.answer(1103, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
        assertEquals(true, messenger.alarm("canScheduleExactAlarm").value)
        assertEquals(listOf("requestDrawOverlaysResult" to true, "requestScheduleExactAlarmResult" to true), messenger.toDart())
    }

    @Test
    fun foregroundServiceStartsBindsReportsAliveAndStops() {
        val (_, messenger) = TestSupport.launch()
        // With no service wired for binding and overlays not allowed, the start answers false and
        // binds nothing.
        assertEquals(false, messenger.alarm("startAlarmForegroundService").value)
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())

        // Started directly, the service shows a foreground notification on channel_alarm with the
        // title and description strings.
        val service = Robolectric.buildService(AlarmForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.alarm_notification_title), notification.extras.getString("android.title"))
        assertEquals(app.getString(R.string.alarm_notification_description), notification.extras.getString("android.text"))
        assertEquals("channel_alarm", notification.channelId)

        ShadowSettings.setCanDrawOverlays(true)
        // Makes bindService to the service return the binder of the instance built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, AlarmForegroundService::class.java), service.onBind(Intent()))
        // With overlays allowed and a binder available, the start answers true. A start command
        // follows once the looper idles, and the running check then answers true.
        assertEquals(true, messenger.alarm("startAlarmForegroundService").value)
        TestSupport.idle()
        assertEquals(AlarmForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(true, messenger.alarm("runningAlarmForegroundService").value)

        // Stopping unbinds exactly one connection, after which the running check answers false.
        assertEquals(true, messenger.alarm("stopAlarmForegroundService").value)
        assertEquals(1, shadowOf(app).unboundServiceConnections.size)
        assertEquals(false, messenger.alarm("runningAlarmForegroundService").value)
    }
}
