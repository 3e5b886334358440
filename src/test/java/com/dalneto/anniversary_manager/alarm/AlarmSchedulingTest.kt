/*
 * Covers scheduling, firing and boot restore of alarms against rows inserted the way the Dart side
 * stores them. The tests reach the code through the android_alarm_retain channel,
 * AlarmScheduler.loadNextAlarm, AlarmReceiver.checkNextAlarm and onReceive, and
 * BootCompletedReceiver. They then read back the shadow AlarmManager, notifications, started
 * components and the alarm table. Throughout, an alarm time is alarmMinute minutes before local
 * midnight of its anniversary day.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.dalneto.anniversary_manager.MainActivity
import com.dalneto.anniversary_manager.R
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.alarmJson
import com.dalneto.anniversary_manager.TestSupport.app
import com.dalneto.anniversary_manager.TestSupport.insert
import com.dalneto.anniversary_manager.TestSupport.query
import com.dalneto.anniversary_manager.TestSupport.yyyyMMdd
import com.dalneto.anniversary_manager.receiver.BootCompletedReceiver
import com.dalneto.anniversary_manager.widget.WidgetProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSettings
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class AlarmSchedulingTest {
    private val alarmManager get() = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * These are getters, so every read sees the shadow's current list rather than one captured
     * when the test object was built.
     */
    private val scheduled get() = shadowOf(alarmManager).scheduledAlarms
    private val today = LocalDate.now()
    private val hour = 3_600_000L

    /**
     * Gives epoch milliseconds of the date's start in the device zone; 90 minutes ahead of that is
     * midnight less 5,400,000 ms.
     */
    private fun midnight(date: LocalDate) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    private fun alarmRow(id: Int, json: JSONObject, alarmAt: Long) =
        insert("alarm", "id" to id, "data" to json, "alarm_at" to alarmAt, "modified_at" to 0L)

    /**
     * Inserts one anniversary row linked to alarmId, plus one repeat row per date and count, with
     * the date packed as yyyyMMdd.
     */
    private fun anniversary(id: Int, alarmId: Int, vararg repeats: Pair<LocalDate, Int>) {
        insert("anniversary", "id" to id, "data" to JSONObject().put("name", "Wedding"), "alarm_id" to alarmId, "modified_at" to 0L)
        for ((date, count) in repeats) insert("repeat", "date" to yyyyMMdd(date), "anniversary_id" to id, "count" to count)
    }

    /**
     * Returns null when no row has that id; otherwise returns data and alarm_at as text.
     */
    private fun storedAlarm(id: Int) = query("SELECT data, alarm_at FROM alarm WHERE id = $id").firstOrNull()

    /**
     * Exact alarms are allowed before each test, because setAlarm and updateAlarm answer -1
     * without them, as the first test shows.
     */
    @Before
    fun allowExactAlarms() = ShadowAlarmManager.setCanScheduleExactAlarms(true)

    @Test
    fun setAlarmSchedulesTheStoredRowAndItsBroadcastReachesTheReceiver() {
        val alarmAt = System.currentTimeMillis() + 5 * hour
        alarmRow(5, alarmJson(50, 90, false, 7, today.toString()), alarmAt)
        val (_, messenger) = TestSupport.launch()
        // setAlarm takes the row id and is expected to answer with the alarmCode from its JSON,
        // which is 50 here.
        assertEquals(50, messenger.callFromDart("android_alarm_retain", "setAlarm", 5).value)

        val alarm = scheduled.single()
        assertEquals(alarmAt, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        // The pending broadcast carries the row id, code and minutes, plus the title and body from
        // the content object.
        assertEquals(listOf(5, 50, 90, "Title", "Body"),
            listOf("alarm_id", "alarm_code", "alarm_minute", "title", "body").map { intent.extras!!.get(it) })
        // Exactly one manifest receiver must match, or the fired broadcast would reach no
        // receiver.
        assertEquals(1, app.packageManager.queryBroadcastReceivers(intent, 0).size)

        assertEquals(50, messenger.callFromDart("android_alarm_retain", "updateAlarm", 5).value)
        // updateAlarm reuses code 50, so the one scheduled alarm is replaced rather than joined by
        // a second.
        assertEquals(1, scheduled.size)
        // A missing row 6 answers 0, and without exact-alarm permission updateAlarm answers -1.
        assertEquals(0, messenger.callFromDart("android_alarm_retain", "setAlarm", 6).value)
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(-1, messenger.callFromDart("android_alarm_retain", "updateAlarm", 5).value)
    }

    @Test
    fun cancelAlarmTakesTheAlarmSetUnderThatCode() {
        alarmRow(5, alarmJson(50, 0, false, 7, today.toString()), System.currentTimeMillis() + hour)
        val (_, messenger) = TestSupport.launch()
        messenger.callFromDart("android_alarm_retain", "setAlarm", 5)
        // Cancelling code 49 still answers true but leaves the alarm in place; only cancelling its
        // own code 50 removes it.
        assertEquals(true, messenger.callFromDart("android_alarm_retain", "cancelAlarm", 49).value)
        assertEquals(1, scheduled.size)
        assertEquals(true, messenger.callFromDart("android_alarm_retain", "cancelAlarm", 50).value)
        assertTrue(scheduled.isEmpty())
    }

    @Test
    fun reRegisterAlarmSetsRowsAheadAndSkipsARowThatLacksAKey() {
        val ahead = System.currentTimeMillis() + hour
        alarmRow(1, alarmJson(10, 0, false, 7, today.toString()), ahead)
        // Row 2 lacks alarmMinute, so only rows 1 and 3 are set and the answered count is 2.
        alarmRow(2, alarmJson(20, 0, false, 7, today.toString()).apply { remove("alarmMinute") }, ahead + 1)
        alarmRow(3, alarmJson(30, 0, false, 7, today.toString()), ahead + 2)
        val (_, messenger) = TestSupport.launch()
        assertEquals(2, messenger.callFromDart("android_alarm_retain", "reRegisterAlarm").value)
        assertEquals(listOf(ahead, ahead + 2), scheduled.map { it.triggerAtTime }.sorted())
    }

    @Test
    fun checkNextAlarmMovesAContinuousAlarmAndDeletesAnotherWithItsLink() {
        anniversary(7, 1, today to 1, today.plusYears(1) to 2)
        // A continuous alarm 90 minutes before today's midnight, whose next repeat is a year
        // later.
        alarmRow(1, alarmJson(10, 90, true, 7, today.toString()), midnight(today) - 90 * 60_000)
        assertTrue(AlarmReceiver.checkNextAlarm(app, 1, 10))
        val expected = midnight(today.plusYears(1)) - 90 * 60_000
        // Both the stored alarm_at and the scheduled trigger move to next year's midnight less 90
        // minutes.
        assertEquals(expected.toString(), storedAlarm(1)!![1])
        assertEquals(expected, scheduled.single().triggerAtTime)

        anniversary(8, 2)
        alarmRow(2, alarmJson(20, 0, false, 8, today.toString()), midnight(today))
        // A non-continuous alarm whose anniversary has no repeats answers false. Its row is
        // deleted and the anniversary's alarm_id is reset to 0.
        assertFalse(AlarmReceiver.checkNextAlarm(app, 2, 20))
        assertNull(storedAlarm(2))
        assertEquals(listOf(listOf("0")), query("SELECT alarm_id FROM anniversary WHERE id = 8"))
    }

    @Test
    fun nextAlarmSearchStartsAfterTheLaterOfTheStoredDateAndToday() {
        anniversary(7, 1, today to 1, today.plusDays(1) to 2, today.plusDays(7) to 3, today.plusDays(8) to 4)
        // The stored date is ten days back, so the search starts from today and takes the first
        // repeat after it. That is tomorrow with count 2, not today's repeat.
        alarmRow(1, alarmJson(10, 0, true, 7, today.minusDays(10).toString()), 0L)
        val fromPast = AlarmScheduler.loadNextAlarm(app, 1)!!
        assertEquals(2, fromPast.getJSONObject("anniversary").getInt("repeatCount"))
        // A stored date a week ahead is later than today, so the next repeat after it is day 8.
        alarmRow(2, alarmJson(20, 0, true, 7, today.plusDays(7).toString()), 0L)
        val fromAhead = AlarmScheduler.loadNextAlarm(app, 2)!!
        assertEquals(today.plusDays(8).toString(), fromAhead.getJSONObject("anniversary").getString("date"))
    }

    @Test
    fun nextAlarmIsMidnightLessTheMinutesWithTitleAndBody() {
        val day = LocalDate.of(today.year + 1, 3, 1)
        anniversary(7, 1, day to 12)
        alarmRow(1, alarmJson(10, 90, true, 7, today.toString(), name = "Birthday"), 0L)
        val next = AlarmScheduler.loadNextAlarm(app, 1)!!
        assertEquals(midnight(day) - 90 * 60_000, next.getLong("alarmAt"))
        val content = next.getJSONObject("content")
        // The title joins the name from the alarm JSON, not the anniversary row, with the repeat
        // count, giving Birthday(12).
        assertEquals("Birthday(12)", content.getString("title"))
        // The weekday array is indexed by dayOfWeek.value, 1 for Monday up to 7 for Sunday.
        val weekday = app.resources.getStringArray(R.array.weekday_monday)[day.dayOfWeek.value]
        assertEquals(app.getString(R.string.alarm_content_body, day.year, 3, 1, weekday), content.getString("body"))
    }

    /**
     * Calls onReceive directly with the extras a scheduled alarm carries. The title and body
     * differ from the stored ones, so later checks show which source each output uses.
     */
    private fun fire(alarmId: Int, code: Int = 10) = AlarmReceiver().onReceive(app,
        Intent().putExtra("alarm_id", alarmId).putExtra("alarm_code", code).putExtra("alarm_minute", 90)
            .putExtra("title", "Fired title").putExtra("body", "Fired body"))

    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun firingStoresTheNextOccurrenceShowsTheScreenAndNotifies() {
        // With overlay permission granted, firing is expected to open the fullscreen screen.
        ShadowSettings.setCanDrawOverlays(true)
        anniversary(7, 1, today to 1, today.plusDays(3) to 2)
        alarmRow(1, alarmJson(10, 90, true, 7, today.toString(), soundPath = "/0", vibrator = 1), midnight(today))
        fire(1)

        // The continuous alarm moves on to the repeat three days ahead, less 90 minutes.
        assertEquals(midnight(today.plusDays(3)) - 90 * 60_000, scheduled.single().triggerAtTime)
        assertTrue(WidgetProvider.getPrefs(app).getBoolean("alarmRefresh", false))
        val screen = shadowOf(app).nextStartedActivity
        assertEquals(AlarmFullscreenActivity::class.java.name, screen.component!!.className)
        // The screen gets the fired intent's title and body, plus the stored row's anniversary
        // date, sound path and vibrator type.
        assertEquals(listOf(1, 90, "/0", 1, "Fired title", "Fired body", today.toString()),
            listOf("alarmId", "alarmMinute", "alarmSoundPath", "alarmVibrator", "alarmTitle", "alarmBody", "anniversaryDate")
                .map { screen.extras!!.get(it) })

        val notification = notifications.single()
        assertEquals("channel_alarm", notification.channelId)
        assertEquals("Fired title", notification.extras.getString("android.title"))
        assertEquals("Fired body", notification.extras.getString("android.text"))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        // Tapping the notification opens MainActivity with a JSON payload that names the alarm id.
        assertEquals(1, JSONObject(opens.getStringExtra("payload")!!).getInt("alarmId"))
    }

    @Test
    fun firingWithoutOverlaysWakesTheScreenAndAMissingRowOrAnniversaryStopsIt() {
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // With a non-interactive screen and no overlay permission, firing takes a wake lock and
        // starts no activity but still notifies.
        shadowOf(power).setIsInteractive(false)
        anniversary(7, 1, today to 1)
        alarmRow(1, alarmJson(10, 0, false, 7, today.toString()), midnight(today))
        fire(1)
        assertNotNull(ShadowPowerManager.getLatestWakeLock())
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(1, notifications.size)

        // Firing an unknown row id, and then a row whose anniversary 6 does not exist, adds no
        // notification and keeps row 2.
        fire(9)
        alarmRow(2, alarmJson(20, 0, false, 6, today.toString()), midnight(today))
        fire(2, 20)
        assertEquals(1, notifications.size)
        assertNotNull(storedAlarm(2))
    }

    @Test
    fun bootRestoresStoredAlarmsAndStartsTheServiceWhenOverlaysAreAllowed() {
        ShadowSettings.setCanDrawOverlays(true)
        val ahead = System.currentTimeMillis() + hour
        alarmRow(1, alarmJson(10, 0, false, 7, today.toString()), ahead)
        // Boot sets the stored alarm that is still ahead and, with overlays allowed, starts the
        // foreground service.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(ahead, scheduled.single().triggerAtTime)
        assertEquals(AlarmForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }
}
