/*
 * Exercises AlarmFullscreenActivity built from intent extras alone. The tests cover the title,
 * body and time-left texts, sound and vibration that begin only after a one-second delay, the
 * confirm button that finishes the screen, and destruction that stops vibration. The private
 * ringtone and vibrator fields are read by reflection to see whether playback started.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.KeyguardManager
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import com.dalneto.anniversary_manager.R
import com.dalneto.anniversary_manager.TestSupport.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AlarmFullscreenActivityTest {
    private fun open(vararg extras: Pair<String, Any>) = controller(*extras).get()

    /** The alarm comes to a locked phone, whose keyguard takes the screen's dismiss request. */
    private fun controller(vararg extras: Pair<String, Any>): ActivityController<AlarmFullscreenActivity> {
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val intent = Intent(app, AlarmFullscreenActivity::class.java)
        // Int extras stay Ints; other values, including a LocalDate, go in as their toString text.
        for ((key, value) in extras) when (value) {
            is Int -> intent.putExtra(key, value)
            else -> intent.putExtra(key, value.toString())
        }
        // setup takes the activity through create, start and resume before the test reads it.
        return Robolectric.buildActivity(AlarmFullscreenActivity::class.java, intent).setup()
    }

    private fun AlarmFullscreenActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheAlarmPlaysAndVibratesAndConfirmClosesIt() {
        val defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // Registers the default alarm URI with the shadow media player as a 60-second source, for
        // the empty alarmSoundPath passed below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, defaultSound), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val controller = controller("alarmTitle" to "Wedding(3)", "alarmBody" to "Body", "alarmMinute" to 90,
            "alarmSoundPath" to "", "alarmVibrator" to 1)
        val screen = controller.get()
        assertEquals("Wedding(3)", screen.text(R.id.text_title))
        assertEquals("Body", screen.text(R.id.text_date))
        // A value of 90 minutes yields 1 in the hours-ago text, since 90 / 60 is 1 in whole hours.
        assertEquals(app.getString(R.string.alarm_content_a_few_hours_ago, 1), screen.text(R.id.text_leftTime))

        // The ringtone is still null right after setup and is set after one second of looper time,
        // so playback starts from a delayed task.
        assertNull(ReflectionHelpers.getField<Ringtone?>(screen, "ringtone"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotNull(ReflectionHelpers.getField<Ringtone?>(screen, "ringtone"))
        val vibrator = shadowOf(ReflectionHelpers.getField<Vibrator>(screen, "vibrator"))
        assertTrue(vibrator.isVibrating)

        screen.findViewById<View>(R.id.confirm).performClick()
        assertTrue(screen.isFinishing)
        // Destroying the activity is what the test expects to stop the vibrator.
        controller.pause().stop().destroy()
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun confirmingWithinTheFirstSecondLeavesNoSoundOrVibrationBehind() {
        val controller = controller("alarmSoundPath" to "", "alarmVibrator" to 1)
        controller.get().findViewById<View>(R.id.confirm).performClick()
        // Confirming and destroying before the one-second task runs must leave that task doing
        // nothing once the clock later passes that second.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(ReflectionHelpers.getField<Ringtone?>(controller.get(), "ringtone"))
        assertNull(ReflectionHelpers.getField<Vibrator?>(controller.get(), "vibrator"))
    }

    @Test
    fun aMuteSoundPlaysNothingAndNoVibratorTypeDoesNotVibrate() {
        // A sound path of "/0" and vibrator type 0 are expected to leave both fields null even
        // after the delay.
        val screen = open("alarmSoundPath" to "/0", "alarmVibrator" to 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNull(ReflectionHelpers.getField<Ringtone?>(screen, "ringtone"))
        assertNull(ReflectionHelpers.getField<Vibrator?>(screen, "vibrator"))
    }

    @Test
    fun timeLeftTextFollowsItsBranches() {
        // 0 minutes reads as today. 2880 is exactly 2 days, giving the days-only text. 1500 is 1
        // day plus 60 minutes, giving 1 day and 1 hour.
        assertEquals(app.getString(R.string.alarm_content_today), open("alarmMinute" to 0).text(R.id.text_leftTime))
        assertEquals(app.getString(R.string.alarm_content_a_few_days_ago, 2), open("alarmMinute" to 2880).text(R.id.text_leftTime))
        assertEquals(app.getString(R.string.alarm_content_a_few_days_hours_ago, 1, 1), open("alarmMinute" to 1500).text(R.id.text_leftTime))
        // With no minute extra and yesterday as the anniversary date, the text is still today's.
        assertEquals(app.getString(R.string.alarm_content_today),
            open("anniversaryDate" to LocalDate.now().minusDays(1)).text(R.id.text_leftTime))
    }
}
