/*
 * Gathers the alarm plumbing: permission and notification-channel checks, AlarmManager scheduling
 * and cancelling, and reads and writes of alarm and anniversary records through AnniversaryStore.
 * Each store helper opens a new AnniversaryStore, makes one call and closes it, so callers hold no
 * connection between calls. For a continuous alarm, loadNextAlarm computes the next occurrence and
 * its notification text, updateAlarm saves it, and setAlarm registers an exact broadcast to
 * AlarmReceiver whose extras onReceive reads back.
 */
package com.dalneto.anniversary_manager.alarm

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dalneto.anniversary_manager.R
import java.util.Calendar
import java.util.TimeZone
import org.json.JSONObject
import org.json.JSONTokener
import anniversary.AnniversaryDate
import anniversary.CalendarDate
import app.anniversary.storage.AnniversaryStore

class AlarmScheduler {

	companion object SchedulerCompanion {
		private fun log(msg: String) {
		}

		fun isAppNotificationEnabled(context: Context): Boolean {
			val appNotification = NotificationManagerCompat.from(context).areNotificationsEnabled()
			log("alarmAvailable .. appNotification '$appNotification'")

			return appNotification
		}

		fun hasOverlayPermission(context: Context): Boolean {
			// Below API 23 drawing over other apps needs no runtime grant, so true is returned.
			val canDrawOverlays = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Settings.canDrawOverlays(context)
			} else {
				true
			}
			log("canDrawOverlays .. canDrawOverlays '$canDrawOverlays'")

			return canDrawOverlays
		}

		fun hasExactAlarmPermission(context: Context): Boolean {
			// The exact-alarm permission exists from API 31; earlier versions allow exact alarms
			// without it.
			return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
				alarmManager.canScheduleExactAlarms()
			} else {
				true
			}
		}

		fun cancelAlarm(context: Context, alarmId: Int): Boolean {
			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			val intent = Intent(context, AlarmReceiver::class.java)
			// cancel only matches a scheduled PendingIntent with the same action, component and
			// request code; extras are not compared, so none are set here.
			intent.action = context.packageName + ".ALARM_NOTICE"

			val pendingIntent = PendingIntent.getBroadcast(
				context,
				alarmId,
				intent,
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
			)

			// Returns false only if AlarmManager.cancel throws.
			return try {
				alarmManager.cancel(pendingIntent)
				true
			} catch (e: Exception) {
				false
			}
		}

		fun createNotificationChannel(context: Context): Boolean {
			// Channels exist from API 26; below that nothing is created and false is returned.
			if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
				val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
				val channel = NotificationChannel(
					"channel_alarm",
					context.getString(R.string.alarm_notification_channel_alarm_name),
					NotificationManager.IMPORTANCE_HIGH
				)

				channel.enableLights(true)
				channel.enableVibration(true)
				channel.description = context.getString(R.string.alarm_notification_channel_alarm_description)
				channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE

				notificationManager.createNotificationChannel(channel)
				return true
			}

			return  false
		}

		fun deleteAlarm(context: Context, alarmId: Int): Boolean {
			val store = AnniversaryStore(context)
			store.open()
			val isDelete = store.deleteAlarm(alarmId)
			store.close()

			log("deleteAlarm .. isDelete '$isDelete'")

			return isDelete
		}

		fun loadAlarm(context: Context, alarmId: Int): JSONObject? {
			val store = AnniversaryStore(context)
			store.open()
			val alarm = store.loadAlarm(alarmId)
			store.close()

			return alarm
		}

		fun loadAllAlarms(context: Context): List<JSONObject> {
			val store = AnniversaryStore(context)
			store.open()

			val alarms = store.loadAlarms()
			store.close()

			return alarms
		}

		fun loadAnniversary(context: Context, anniversaryId: Int): JSONObject? {
			val store = AnniversaryStore(context)
			store.open()
			val text = store.loadAnniversaryData(anniversaryId)
			store.close()

			// An empty text or an empty object yields null. Any other text is parsed and cast, and
			// the cast throws if the text is not a JSON object.
			if(text.isNotEmpty() && text != "{}") {
				return JSONTokener(text).nextValue() as JSONObject
			}

			return null
		}

		private fun queryRepeatDate(context: Context, anniversaryDate: CalendarDate, anniversaryId: Int): AnniversaryDate? {
			val store = AnniversaryStore(context)
			store.open()
			val repeatDate = store.loadRepeatNext(anniversaryId, anniversaryDate)
			store.close()

			return repeatDate
		}

		/**
		 * Returns the loaded alarm JSON, changed in place to describe the next occurrence. It
		 * returns null when the alarm is missing, not continuous, or has no later repeat. Nothing
		 * is saved here; the caller persists the result through updateAlarm.
		 */
		fun loadNextAlarm(context: Context, alarmId: Int): JSONObject? {
			val json = loadAlarm(context, alarmId)
			log("loadNextAlarm .. json '$json'")

			var alarmContinuous = false

			if(json != null) {
				alarmContinuous = json.getBoolean("alarmContinuous")

				if(alarmContinuous) {
					val alarmMinute = json.getInt("alarmMinute")
					val anniversaryObj = json.getJSONObject("anniversary")
					val anniversaryId = anniversaryObj.getInt("id")
					val anniversaryDate = anniversaryObj.getString("date")
					val anniversaryName = anniversaryObj.getString("name")

					//	기념일 다음 날부터 검색하며, 그 날이 이미 지났으면 내일부터 검색
					var targetDay = CalendarDate.parse(anniversaryDate).add(Calendar.DATE, 1)

					log("loadNextAlarm .. targetDay '$targetDay', anniversaryId '$anniversaryId', anniversaryDate '$anniversaryDate'")

					val calNow = CalendarDate.now()
					// calToday is the current date plus one day, so the search never starts before
					// tomorrow. A stored date from last week is replaced by tomorrow, while a
					// stored date next week keeps the day after it.
					val calToday = CalendarDate().set(calNow.year, calNow.month, calNow.day).add(Calendar.DATE, 1)
					targetDay = if(targetDay.timeMillis < calToday.timeMillis) calToday else targetDay

					log("loadNextAlarm .. targetDay '$targetDay', today '$calToday'")

					//	계속 알림 정보로부터 기념일 검색
					val repeatDate = queryRepeatDate(context, targetDay, anniversaryId)

					log("loadNextAlarm .. repeatDate $repeatDate")

					if(repeatDate != null) {
						val calAlarm = Calendar.getInstance(TimeZone.getDefault())
						// Zeroing first clears the milliseconds, which set leaves alone. The month
						// is reduced by one because Calendar months start at 0.
						calAlarm.timeInMillis = 0
						calAlarm.set(repeatDate.year, repeatDate.month - 1, repeatDate.day, 0, 0, 0)
						// The alarm fires alarmMinute before midnight of the repeat day: 90 gives
						// 22:30 the previous evening, and 0 gives midnight itself.
						calAlarm.add(Calendar.MINUTE, -alarmMinute)
						json.put("alarmAt", calAlarm.timeInMillis)
						json.put("modifiedAt", System.currentTimeMillis())

						// The stored date moves to this occurrence, so the following firing
						// searches from the day after it.
						anniversaryObj.put("date", repeatDate.formatDate())
						anniversaryObj.put("repeatCount", repeatDate.repeatCount)
						json.put("anniversary", anniversaryObj)

						val contentObj = JSONObject()
						// The title is the name followed by the repeat count in parentheses, so a
						// count of 3 gives name(3).
						contentObj.put("title", "$anniversaryName(${repeatDate.repeatCount})")
						contentObj.put("body", context.getString(R.string.alarm_content_body, repeatDate.year, repeatDate.month, repeatDate.day, repeatDate.getWeekdayName(context)))
						json.put("content", contentObj)

						log("loadNextAlarm .. newAlarm json '$json'")

						return json
					}
				}
			}

			log("loadNextAlarm .. alarmContinuous '$alarmContinuous'")

			return null
		}

		/**
		 * Returns 0 when the permission is already granted (PERMISSION_GRANTED is 0) or when
		 * running below API 33, where no runtime grant exists. Returns 1 when a rationale should
		 * be shown first, and 2 after a request is sent, whose answer arrives in the activity
		 * under requestCode.
		 */
		fun requestPostNotificationPermission(activity: Activity, requestCode: Int): Int {
			var result = 0
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				val permissionValue = ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
				AlarmReceiver.log("requestPermissionPostNotification .. permission '$permissionValue' is granted '${permissionValue == PackageManager.PERMISSION_GRANTED}'")

				if (permissionValue != PackageManager.PERMISSION_DENIED) {
					//	권한 되있음
					result = permissionValue
				}
				else {
					val permissionResult = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
					AlarmReceiver.log("requestPermissionPostNotification .. result '$permissionResult'")

					if (permissionResult) {
						//	권한 거부 함 -> 권한 확인이 필요하다는 추가 설명을 해야함.
						result = 1
					} else {
						//	첫 권한 요청이거나 다시 묻지 않기 선택함 -> 권한 요청
						activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), requestCode)
						result = 2
					}
				}
			}

			return result
		}

		//	알람 설정
		fun setAlarm(context: Context, alarmId: Int, alarmCode: Int, minute: Int, alarmAt: Long, title: String, body: String): Int {
			// Returns alarmCode when an exact alarm was registered. Returns -1 when exact alarms
			// are not allowed, in which case nothing is scheduled, and 0 if AlarmManager throws.
			log("setAlarm .. alarm id '$alarmId', code '$alarmCode'")

			val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
			val intent = Intent(context, AlarmReceiver::class.java)
			// The action and the extra keys below must match what AlarmReceiver.onReceive reads.
			intent.action = context.packageName + ".ALARM_NOTICE"
			intent.putExtra("alarm_id", alarmId)
			intent.putExtra("alarm_code", alarmCode)
			intent.putExtra("alarm_minute", minute)
			intent.putExtra("title", title)
			intent.putExtra("body", body)

			log("setAlarm .. intent extras alarm_id '${intent.extras?.getInt("alarm_id")}'")
			log("setAlarm .. intent extras alarm_code '${intent.extras?.getInt("alarm_code")}'")
			log("setAlarm .. intent extras alarm_minute '${intent.extras?.getInt("alarm_minute")}'")
			log("setAlarm .. intent extras title '${intent.extras?.getString("title")}'")
			log("setAlarm .. intent extras body '${intent.extras?.getString("body")}'")

			// alarmCode, not alarmId, is the request code. FLAG_CANCEL_CURRENT discards any
			// earlier PendingIntent with this code and intent, so the new extras take effect.
			val pendingIntent = PendingIntent.getBroadcast(
				context,
				alarmCode,
				intent,
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_CANCEL_CURRENT)

			var canExactAlarm = true

			return try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					canExactAlarm = alarmManager.canScheduleExactAlarms()
				}

				log("setAlarm .. canExactAlarm '$canExactAlarm'")

				if (canExactAlarm) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmAt, pendingIntent)
					} else {
						// From API 23, setExactAndAllowWhileIdle lets the alarm fire during Doze.
						// RTC_WAKEUP wakes the device at the wall-clock time alarmAt.
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmAt, pendingIntent)
					}
				}

				if(canExactAlarm) alarmCode else -1
			} catch (e: Exception) {
				0
			}
		}

		/**
		 * alarmAt is passed alongside the JSON. When the JSON comes from loadNextAlarm, it already
		 * holds the same value under alarmAt.
		 */
		fun updateAlarm(context: Context, alarmId: Int, alarmAt: Long, json: JSONObject): Boolean {
			val store = AnniversaryStore(context)
			store.open()
			val isUpdate = store.updateAlarm(alarmId, alarmAt, json)
			store.close()

			log("updateAlarm .. isUpdate '$isUpdate'")

			return isUpdate
		}
	}
}
