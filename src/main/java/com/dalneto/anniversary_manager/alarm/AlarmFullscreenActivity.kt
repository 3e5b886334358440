/*
 * Shows a full-screen alarm over the lock screen with its title, body and the time left, then
 * plays sound and vibration. onCreate turns the screen on, asks to dismiss the keyguard and
 * schedules playAlarmEffects one second later on the main looper. onResume normally runs within
 * that second and reads the intent extras into alarmSoundPath and vibratorType, so the delayed
 * call sees them. Pressing the confirm view finishes the activity, and onDestroy ends the effects.
 * AlarmForegroundService also uses the companion's getLaunchIntent for its notification tap.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import anniversary.CalendarDate
import com.dalneto.anniversary_manager.R

class AlarmFullscreenActivity : Activity() {

    companion object {
        /**
         * Returns the package's launcher intent, or null when the package manager has none.
         */
        fun getLaunchIntent(context: Context): Intent? {
            val packageName = context.packageName
            return context.packageManager.getLaunchIntentForPackage(packageName)
        }
    }

    /**
     * Set from the "alarmVibrator" extra; any value above 0 turns on vibration, and playVibrator
     * only logs the value itself.
     */
    private var vibratorType = 0
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * Empty selects the default alarm ringtone; "/0" skips sound entirely.
     */
    private var alarmSoundPath: String = ""
    private val handler = Handler(Looper.getMainLooper())

    private fun log(message: String) {}

    private fun onConfirmClick(activity: AlarmFullscreenActivity, view: View) {
        activity.finish()
    }

    private fun playAlarmEffects(activity: AlarmFullscreenActivity) {
        // The fields are read when the delayed callback runs, not when it was posted.
        val isMute = activity.alarmSoundPath == "/0"
        val hasVibrator = activity.vibratorType > 0
        activity.log("onCreate/postDelayed .. alarmSoundPath '${activity.alarmSoundPath}', isMute '$isMute', hasVibrator '$hasVibrator'")
        if (!isMute)
            activity.playRingtone(activity.alarmSoundPath)
        if (hasVibrator)
            activity.playVibrator(activity.vibratorType)
    }

    private fun playVibrator(type: Int) {
        initVibrator()
        log("playVibrator .. type '$type'")
        // repeats from index 0 until cancelled in onDestroy
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Off and on steps alternate, with amplitude 0 on the off steps, so one 1200 ms cycle
            // is four buzzes of strength 50, 100, 200, then 150.
            val pattern = longArrayOf(100, 200, 100, 200, 100, 200, 100, 200)
            val amplitudes = intArrayOf(0, 50, 0, 100, 0, 200, 0, 150)
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, 0))
        } else {
            val pattern = longArrayOf(100, 200, 100, 200, 100, 200, 100, 200)
            // Before API 26 the same timing plays at the device's fixed strength.
            vibrator?.vibrate(pattern, 0)
        }
    }

    private fun initVibrator() {
        // Cached so repeated calls reuse one Vibrator; API 31 and later reach it through
        // VibratorManager.
        if (vibrator != null) return

        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        else
            getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        this.vibrator = vibrator
    }

    private fun playRingtone(path: String) {
        val uri = if (path.isEmpty()) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        } else {
            Uri.parse(path)
        }
        // getRingtone can return null for an unusable URI, hence the safe calls below.
        ringtone = RingtoneManager.getRingtone(
            applicationContext, uri
        )
        // USAGE_ALARM makes playback follow the alarm volume stream.
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()
        ringtone?.audioAttributes = attrs
        ringtone?.play()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.alarm_notify_layout)

        // From API 27 these activity methods take the place of the lock-screen and wake-up window
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            window.addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
        } else {
            window.addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            )
        }

        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // API 26 takes both the flags branch and this request; with a null callback the result
            // is not observed.
            keyguardManager.requestDismissKeyguard(this, null)
        }

        handler.postDelayed({ playAlarmEffects(this) }, 1000L)
    }

    override fun onDestroy() {
        // Without these calls, the sound and the repeating vibration would continue after the
        // activity closes. Effects not yet started never start.
        handler.removeCallbacksAndMessages(null)
        ringtone?.stop()
        vibrator?.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the texts and the click listener are set again from the same
        // intent each time.
        val extras = intent.extras
        log("onResume .. intent '$extras'")

        val alarmId = intent.getIntExtra("alarmId", 0)
        val alarmMinute = intent.getIntExtra("alarmMinute", 0)
        val title: String = intent.getStringExtra("alarmTitle") ?: ""
        val body: String = intent.getStringExtra("alarmBody") ?: ""
        val dateString: String = intent.getStringExtra("anniversaryDate") ?: ""
        log("onResume .. alarm id '$alarmId', minute '$alarmMinute', anniversaryDate '$dateString', title '$title', body '$body'")

        alarmSoundPath = intent.getStringExtra("alarmSoundPath") ?: ""
        vibratorType = intent.getIntExtra("alarmVibrator", 0)
        log("onResume .. alarm alarmSoundPath '$alarmSoundPath', alarmVibrator '$vibratorType'")

        // With an "anniversaryDate" extra, minutes are counted from now to that date, truncating
        // toward zero: a date 2.5 hours ahead gives 9,000,000 ms / 1000 / 60 = 150. Otherwise the
        // "alarmMinute" extra is used as-is.
        var leftMinute = if (dateString.isNotEmpty()) {
            val date = CalendarDate.parse(dateString)
            val now = CalendarDate.now()
            ((date.timeMillis - now.timeMillis) / 1000 / 60).toInt()
        } else alarmMinute

        log("onResume .. leftMinute '$leftMinute'")
        findViewById<TextView>(R.id.text_title).text = title
        findViewById<TextView>(R.id.text_date).text = body
        // Zero or negative, as for a date already past, shows the today text; under 1440 minutes
        // shows whole hours, so 150 gives 2.
        findViewById<TextView>(R.id.text_leftTime).text = if (leftMinute <= 0) {
            getString(R.string.alarm_content_today)
        } else if (leftMinute < 24 * 60) {
            getString(R.string.alarm_content_a_few_hours_ago, leftMinute / 60)
        } else {
            // For example, 1500 minutes gives day 1 and hour (1500 % 1440) / 60 = 1, so the
            // day-and-hour text; 1440 gives hour 0 and the day-only text.
            val day = leftMinute / (24 * 60)
            val hour = (leftMinute % (24 * 60)) / 60
            if (hour > 0) {
                getString(R.string.alarm_content_a_few_days_hours_ago, day, hour)
            } else {
                getString(R.string.alarm_content_a_few_days_ago, day)
            }
        }

        // Confirming only finishes the activity; onDestroy then stops the effects.
        findViewById<RelativeLayout>(R.id.confirm).setOnClickListener { view -> onConfirmClick(this, view) }
    }
}
