package com.dalneto.anniversary_manager.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import anniversary.CalendarDate
import app.anniversary.storage.AnniversaryStore
import com.dalneto.anniversary_manager.alarm.AlarmForegroundService
import com.dalneto.anniversary_manager.alarm.AlarmReceiver
import com.dalneto.anniversary_manager.alarm.AlarmScheduler
import com.dalneto.anniversary_manager.widget.WidgetProvider
import org.json.JSONObject

class BootCompletedReceiver : BroadcastReceiver() {
    private fun log(data: String) {
    }

    /**
     * Handles only boot completion and this app's own package replacement; any other action falls
     * through untouched.
     */
    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive .. action '${intent.action}'")
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                if (AlarmScheduler.hasOverlayPermission(context)) {
                    val serviceIntent = Intent(context, AlarmForegroundService::class.java)
                    // From API 26 a background start must use startForegroundService. The returned
                    // ComponentName is only logged.
                    val component = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(serviceIntent)
                    } else context.startService(serviceIntent)
                    log("onReceive .. startService '$component'")
                }
                // 일정 알람 설정 복원
                val anniversaryStore = AnniversaryStore(context).apply {
                    open()
                }
                // The store is closed right after loading, so the loop below works only on the
                // loaded JSON list and never touches the store.
                val alarmList = anniversaryStore.loadAlarms()
                anniversaryStore.close()
                WidgetProvider.log("onReceive .. alarmList '$alarmList'")
                alarmList.forEach {
                    log("onReceive .. json '$it'")
                    // id, alarmAt, alarmCode and alarmMinute are required: org.json's
                    // getInt/getLong throw JSONException when a key is absent. content, title and
                    // body fall back to empty.
                    val scheduleId = it.getInt("id")
                    val alarmAt = it.getLong("alarmAt")
                    val alarmCode = it.getInt("alarmCode")
                    val alarmMinute = it.getInt("alarmMinute")
                    val contentObject = if (it.has("content")) it.getJSONObject("content") else JSONObject()
                    val title = if (contentObject.has("title")) contentObject.getString("title") else ""
                    val body = if (contentObject.has("body")) contentObject.getString("body") else ""
                    log("onReceive .. alarmCode '$alarmCode', alarmAt '${CalendarDate.fromMillis(alarmAt)}', content title '$title', body '$body'")
                    log(buildString {
                        // Alarms still in the future are set again with their stored time. Ones
                        // that passed while the device was off are handed to checkNextAlarm with
                        // their alarm code instead.
                        if (alarmAt > System.currentTimeMillis()) {
                            val result = AlarmScheduler.setAlarm(
                                context = context,
                                alarmId = scheduleId,
                                alarmCode = alarmCode,
                                minute = alarmMinute,
                                alarmAt = alarmAt,
                                title = title,
                                body = body
                            )
                            append("onReceive .. setAlarm result '$result'")
                        } else {
                            val result = AlarmReceiver.checkNextAlarm(
                                context = context,
                                alarmId = scheduleId,
                                alarmCode = alarmCode
                            )
                            append("onReceive .. checkNextAlarm result '$result'")
                        }
                    }+'\'')
                }
            }
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                val handler = Handler(Looper.getMainLooper())
                // The widget prefs are cleared 1 s after the update broadcast and widgets
                // refreshed 0.5 s after that, about 1.5 s in total; the broadcast is kept open
                // until then, so the process is not dropped before.
                val pendingResult = goAsync()
                handler.postDelayed({
                    clearWidgetCacheAndRefresh(context, pendingResult)
                }, 1_000)
            }
        }
    }

    companion object {
        // 업데이트 이전에 위젯 갱신 시간을 비워주는(ex. 1일 단위 widget 갱신) - 위젯 업데이트 이후 위젯 갱신 동작
        private fun clearWidgetCacheAndRefresh(context: Context, pendingResult: PendingResult) {
            // 1. 기존 저장 데이터 초기화
            val prefs = WidgetProvider.getPrefs(context)
            // clear() wipes every widget key, including the per-widget update dates and
            // buildNumber_custom_2x1. The next onUpdate therefore sees a changed date for every
            // widget and redraws it.
            prefs.edit().clear().apply()

            // 2. 일정 시간 뒤 위젯 클래스들에게 업데이트 브로드캐스트 전송
            // (특히 onUpdate가 호출되는 위젯들)
            Handler(Looper.getMainLooper()).postDelayed({
                refreshWidgets(context)
                pendingResult.finish()
            }, 500) // 0.5초 뒤 갱신 요청
        }
        private fun refreshWidgets(context: Context) {
            WidgetProvider.updateWidgetAll(context)
        }
    }

}
