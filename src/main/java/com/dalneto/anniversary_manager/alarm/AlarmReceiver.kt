/*
 * Handles a fired alarm broadcast. onReceive reads the id, request code, minute offset and text
 * that AlarmScheduler.setAlarm put in the extras, then reloads the stored alarm and stops if it or
 * its linked anniversary is gone. It then reschedules or deletes the alarm through checkNextAlarm
 * and flags the widget for refresh. Depending on overlay permission, it either opens
 * AlarmFullscreenActivity or briefly wakes the screen, and in both cases it finally posts a
 * notification.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import com.dalneto.anniversary_manager.R
import com.dalneto.anniversary_manager.widget.WidgetProvider
import anniversary.CalendarDate

class AlarmReceiver : BroadcastReceiver() {

	companion object ReceiverCompanion {
		fun log(message: String) {
		}

		/**
		 * 다음 알람 확인
		 */
		fun checkNextAlarm(context: Context, alarmId: Int, alarmCode: Int): Boolean {
			// Returns true only when a next occurrence was found, saved to the store and handed to
			// AlarmManager. In any other case, including a missing record or a failed save, the
			// stored alarm is deleted. loadNextAlarm returns null for alarms that are not
			// continuous, so those are deleted here after firing.
			val nextAlarm = AlarmScheduler.loadNextAlarm(context, alarmId)
			log("checkNextAlarm .. nextAlarm json '$nextAlarm'")

			var isUpdate = false

			if (nextAlarm != null) {
				// These org.json reads throw JSONException if a key is absent. alarmAt is the next
				// occurrence's midnight minus alarmMinute, as computed in loadNextAlarm.
				val alarmMinute = nextAlarm.getInt("alarmMinute")
				val alarmAt = nextAlarm.getLong("alarmAt")
				val content = nextAlarm.getJSONObject("content")
				val title = content.getString("title")
				val body = content.getString("body")

				log("checkNextAlarm .. setAlarm alarm id '$alarmId', code '$alarmCode', minute '$alarmMinute', title '$title', body '$body'")
				log("checkNextAlarm .. setAlarm alarm at '$alarmAt' -> ${CalendarDate.fromMillis(alarmAt)}")

				// The store is written first and the system alarm is set only if that save
				// succeeded, so a failed save schedules nothing.
				isUpdate = AlarmScheduler.updateAlarm(context, alarmId, alarmAt, nextAlarm)

				if(isUpdate) {
					// Reusing the incoming alarmCode as request code means setAlarm's
					// FLAG_CANCEL_CURRENT replaces the PendingIntent that just fired.
					AlarmScheduler.setAlarm(context, alarmId, alarmCode, alarmMinute, alarmAt, title, body)
				}
			}

			log("checkNextAlarm .. alarm update '$isUpdate'")

			if(!isUpdate) {
				val isDelete = AlarmScheduler.deleteAlarm(context, alarmId)
				log("checkNextAlarm .. alarm deleted '$isDelete'")
			}

			return isUpdate
		}
	}

	private fun showNotification(context: Context, alarmId: Int, anniversaryDate: String, title: String, body: String) {
		// The notification id is the alarm id offset by 10, so alarm 3 becomes notification 13.
		// The same number is the PendingIntent request code, so each alarm keeps its own launch
		// intent, and a repeat for the same alarm replaces the earlier notification.
		val notificationId = alarmId + 10

		val launchIntent = AlarmFullscreenActivity.getLaunchIntent(context)

		launchIntent?.let {
			it.action = "SELECT_NOTIFICATION"
			it.putExtra("notificationId", notificationId)

			// The activity receives this hand-built JSON string under payload. anniversaryDate is
			// empty for alarms without a linked anniversary.
			val payload = "{\"type\": \"alarm\", \"alarmId\": $alarmId, \"anniversaryDate\": \"$anniversaryDate\"}"
			it.putExtra("payload", payload)
		}

		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
		// request code. FLAG_IMMUTABLE is added only from API 23, where it exists.
		val pendingIntent: PendingIntent = PendingIntent.getActivity(
			context,
			notificationId,
			launchIntent,
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
		)

		// The channel id must match the one created in AlarmScheduler.createNotificationChannel;
		// on API 26 and later a notification posted to a channel that does not exist is not shown.
		val builder = NotificationCompat.Builder(context, "channel_alarm")

		builder.setSmallIcon(R.drawable.icon_notification)
		builder.setContentTitle(title)
		builder.setContentText(body)
		builder.setAutoCancel(true)
		builder.setCategory("alarm")
		builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
		builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
		builder.setContentIntent(pendingIntent)

		val notification = builder.build()
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		manager.notify(notificationId, notification)

		log("showNotify .. alarmId '$alarmId', notifyId '$notificationId'")
	}

	private fun launchAlarmActivity(context: Context, alarmId: Int, alarmMinute: Int, alarmSoundPath: String, alarmVibrator: Int,
		anniversaryDate: String, title: String, body: String
	) {
		val intent = Intent(context, AlarmFullscreenActivity::class.java)

		intent.putExtra("alarmId", alarmId)
		intent.putExtra("alarmMinute", alarmMinute)
		intent.putExtra("alarmSoundPath", alarmSoundPath)
		intent.putExtra("alarmVibrator", alarmVibrator)
		intent.putExtra("alarmTitle", title)
		intent.putExtra("alarmBody", body)
		intent.putExtra("anniversaryDate", anniversaryDate)

		// This flag is required because a receiver's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		context.startActivity(intent)
	}

	/**
	 * 화면 켜기 (WakeLock)
	 */
	@Suppress("DEPRECATION")
	private fun turnOnScreen(context: Context, screenDuration: Int) {
		val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
		val isScreenOn = powerManager.isInteractive
		log("turnOnScreen .. isScreenOn '$isScreenOn'")

		// The wake lock is taken only while the screen is not interactive. It is released by the
		// acquire timeout, and with a non-positive duration it is created but never acquired.
		if (!isScreenOn) {
			val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_DIM_WAKE_LOCK or
					PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyWakeLock"
			)

			// The duration is in seconds, so 5 becomes a 5000 ms timeout, which releases the lock.
			if(screenDuration > 0) {
				wakeLock.acquire(screenDuration * 1000L)
			}
		}
	}

	/**
	 * A null intent or a missing extra becomes 0 or an empty string. With a null context nothing
	 * after the log line runs.
	 */
	override fun onReceive(context: Context?, intent: Intent?) {
		//	알람 작성 정보
		val alarmId = intent?.getIntExtra("alarm_id", 0) ?: 0
		val alarmCode = intent?.getIntExtra("alarm_code", 0) ?: 0
		val alarmMinute = intent?.getIntExtra("alarm_minute", 0) ?: 0
		val title = intent?.getStringExtra("title") ?: ""
		val body = intent?.getStringExtra("body") ?: ""

		log("onReceive .. alarm id '$alarmId', code '$alarmCode', minute '$alarmMinute', title '$title', body '$body'")

		if(context != null) {
			//	데이터 불러오기
			val alarm = AlarmScheduler.loadAlarm(context, alarmId)
			log("onReceive .. alarm '$alarm'")

			// A deleted alarm ends here without rescheduling, refreshing the widget or notifying.
			if(alarm == null) return

			var anniversaryDate = ""

			if(alarm.has("anniversary")) {
				val anniversaryObject = alarm.getJSONObject("anniversary")
				val anniversaryId = anniversaryObject.getInt("id")

				val anniversary = AlarmScheduler.loadAnniversary(context, anniversaryId)
				log("onReceive .. anniversary '$anniversary'")

				// If the linked anniversary no longer exists, the method returns before
				// checkNextAlarm, so the stored alarm record is neither advanced nor deleted.
				if(anniversary == null) return

				// This date is read from the alarm as loaded before checkNextAlarm advances the
				// record, so it is the date that just fired.
				anniversaryDate = anniversaryObject.getString("date")
			}

			log("onReceive .. anniversaryDate '$anniversaryDate'")

			val alarmSoundPath = alarm.getString("alarmSoundPath") ?: ""
			val alarmVibrator = alarm.getInt("alarmVibrator")

			log("onReceive .. alarmSoundPath '$alarmSoundPath', alarmVibrator '$alarmVibrator'")

			//	알람 갱신
			checkNextAlarm(context, alarmId, alarmCode)

			//	새로 고침 상태 보관
			try {
				// A failure here is only printed, so the alarm screen and notification still
				// appear.
				WidgetProvider.getPrefs(context).edit().putBoolean("alarmRefresh", true).apply()
			} catch (e: Exception) {
				e.printStackTrace()
			}

			//	화면에 그리기 권한 확인
			val canDrawOverlay = AlarmScheduler.hasOverlayPermission(context)
			log("onReceive .. canDrawOverride '$canDrawOverlay'")

			// With overlay permission the full-screen activity opens directly; otherwise the
			// screen is only woken for 5 seconds. The notification below is posted in both cases.
			if(canDrawOverlay) {
				launchAlarmActivity(context, alarmId, alarmMinute, alarmSoundPath, alarmVibrator, anniversaryDate, title, body)
			} else {
				turnOnScreen(context, 5)
			}

			//	노티 표시
			showNotification(context, alarmId, anniversaryDate, title, body)
		}
	}
}
