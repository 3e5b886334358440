/*
 * Connects the Flutter channel "android_alarm_retain" to native alarm work. Each incoming call is
 * dispatched by its method name to sound playback, permission and settings screens, alarm
 * scheduling through AlarmScheduler, or starting and binding AlarmForegroundService. Calls that
 * open a settings screen finish in two steps. The activity is launched with a request code, and
 * the host then passes that code to onActivityResult, which checks the permission again and pushes
 * a "...Result" call back to Dart over the companion channel. The handler holds at most one
 * MediaPlayer and one bound service reference. The player is released before it is replaced, and
 * the service reference is dropped on unbind or disconnect.
 */
package com.dalneto.anniversary_manager.alarm

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import anniversary.CalendarDate
import java.io.IOException

/**
 * Creating an instance registers the channel handler at once and overwrites the companion channel,
 * so invokeFlutterMethod always talks to the most recently created handler's channel.
 */
class AlarmMethodHandler(activity: FlutterActivity, flutterEngine: FlutterEngine) {

    /**
     * The activity's context is used for every scheduler, settings and service call, so the bind
     * made in startService is tied to this activity's context.
     */
    private val context: Context = activity.context

    companion object {
        /**
         * This field is shared by all instances and is only set in init, so calling
         * invokeFlutterMethod before any handler exists throws
         * UninitializedPropertyAccessException.
         */
        lateinit var alarmChannel : MethodChannel
    }

    // 알람 재생
    private var mediaPlayer : MediaPlayer? = null

    // 알람 서비스
    private var foregroundService : AlarmForegroundService? = null

    // 서비스 상태가 "alive" 인지 확인
    private val isServiceAlive: Boolean
        get() = foregroundService?.getStatus() == "alive"

    // 서비스 바인드
    private val serviceConnection: ServiceConnection = object: ServiceConnection {

        // Runs asynchronously after bindService connects, so isServiceAlive stays false between
        // the bind request and this callback.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

            // This cast only succeeds for an in-process bind that returns
            // AlarmForegroundService.LocalBinder; any other binder throws ClassCastException here.
            val binder = service as AlarmForegroundService.LocalBinder

            foregroundService = binder.getService()

            log("onServiceConnected .. isBindService '${isServiceAlive}', serviceMessage '${foregroundService?.getStatus()}'")
        }

        // Android calls this when the bound service's process dies, not on unbindService. Clearing
        // the reference makes isServiceAlive false, so the next startService binds again.
        override fun onServiceDisconnected(name: ComponentName?) {

            log("onServiceDisconnected .. Abnormal Shutdown")

            foregroundService = null
        }

    }

    init {
        // The handler passes this channel along, so playSoundComplete reports back on the same
        // channel the call arrived on.
        alarmChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "android_alarm_retain").apply {
            setMethodCallHandler { method, result ->
                onMethodCall(activity, this, method, result)
            }
        }
    }

    private fun onMethodCall(
        activity: FlutterActivity,
        alarmChannel: MethodChannel,
        method: MethodCall,
        flutterResult: MethodChannel.Result
    ) {

        log("setMethodCallHandler/alarmChannel .. ${method.method}")

        when (method.method) {
            // 오디오 재생
            "playSound" -> {
                // Stopping and releasing the previous player first means only one alarm sound
                // plays at a time, and a released player fires no completion callback.
                mediaPlayer?.also {
                    it.stop()
                    it.release()
                    mediaPlayer = null
                }

                // A null or non-String argument throws at this cast. An empty string counts as "no
                // sound" and gets false below.
                val alarmUri = method.arguments as String
                if (alarmUri.isNotEmpty()) {

                    // This local player shadows the field, and the field is only assigned after
                    // prepare succeeds, so a failed source leaves the field null.
                    val mediaPlayer = MediaPlayer().apply {

                        // USAGE_ALARM plays the sound on the alarm audio stream, so the alarm
                        // volume controls it rather than the media volume.
                        setAudioAttributes(
                            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()
                        )
                        // prepare() blocks the calling thread until the source is ready. A URI
                        // that can't be opened or prepared releases the player and answers false.
                        try {
                            setDataSource(context, Uri.parse(alarmUri))
                            prepare()
                        } catch (e: IOException) {
                            release()
                            flutterResult.success(false)
                            // This return leaves onMethodCall from inside the inline apply block,
                            // which skips both the field assignment and the later true reply.
                            return
                        }
                        start()

                        // 플레이어 종료
                        setOnCompletionListener { mediaPlayer ->
                            playSoundComplete(alarmChannel, mediaPlayer)
                        }
                    }

                    // 알람 재생
                    this.mediaPlayer = mediaPlayer
                    // True means playback has started. The end of playback is reported separately
                    // as "playSoundComplete".
                    flutterResult.success(true)

                    return
                }

                // This is reached only when the URI string is empty.
                flutterResult.success(false)

            }
            // 알람 종료
            "stopSound" -> {

                mediaPlayer?.also {
                    it.stop()
                    it.release()
                    mediaPlayer = null
                }
                flutterResult.success(false)

            }
            // 알람 기본 Uri 요청
            "requestAlarmDefaultUri" -> {

                // 알람 기본 경로 불러오기
                val uri = AlarmRingtoneUtil.getDefaultAlarmUri()
                log("requestAlarmDefaultUri .. uri '${uri}'")

                flutterResult.success(uri.toString())
            }
            // 알람 Uri 목록 요청
            "requestAlarmUris" -> {

                // 알람 목록 불러오기
                val map = AlarmRingtoneUtil.loadAlarmUris(activity)
                // The Map<Int, List<Any>> goes through the standard codec as a Dart map from
                // ringtone id to [id, title, uri].
                flutterResult.success(map)
            }
            // 알림 권한 요청
            "requestPermissionPostNotification" -> {
                // Request code 1101 has no branch in onActivityResult, so only this immediate
                // return value reaches Dart.
                val permission = AlarmScheduler.requestPostNotificationPermission(activity, 1101)
                log("requestPermissionPostNotification .. permission '${permission}'")
                flutterResult.success(permission)
            }
            // 오버레이 권한 요청
            "requestDrawOverlays" -> {

                // The overlay permission screen exists from API 23. Below that nothing is launched
                // and the reply is false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_MANAGE_OVERLAY_PERMISSION
                    intent.data = Uri.parse("package:${context.packageName}")
                    activity.startActivityForResult(intent, 1104)
                    // True only means the screen was opened. Whether the user granted the
                    // permission arrives later as "requestDrawOverlaysResult".
                    flutterResult.success(true)
                } else {
                    flutterResult.success(false)
                }

            }
            // 오버레이 권한 체크
            "canDrawOverlays" -> {
                flutterResult.success(AlarmScheduler.hasOverlayPermission(context))
            }
            // 알람 채널 생성
            "createChannelAlarm" -> {
                flutterResult.success(AlarmScheduler.createNotificationChannel(context))
            }
            // 알람 권한 체크
            "areNotificationsEnabled" -> {
                val appNotification = AlarmScheduler.isAppNotificationEnabled(context)
                log("areNotificationsEnabled .. appNotification '${appNotification}'")
                flutterResult.success(appNotification)
            }
            // 앱 알람 설정 열기
            "requestAppNotifications" -> {
                // OS 별 알람 권한 설정
                val intent: Intent
                // From API 26 this opens the app's own notification settings page. Older versions
                // fall back to the app details page, which is opened by package URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = Intent()
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                } else {
                    intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:${context.packageName}")
                }

                // The outcome reaches Dart as "requestAppNotificationsResult" once the host passes
                // 1102 to onActivityResult.
                activity.startActivityForResult(intent, 1102)
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////////

            // 알람 권한 체크
            "canScheduleExactAlarm" -> {
                val canAlarm = AlarmScheduler.hasExactAlarmPermission(context)
                log("canScheduleExactAlarm .. canAlarm '${canAlarm}'")
                flutterResult.success(canAlarm)
            }
            // 정확한 알람 예약 권한 열기
            "requestScheduleExactAlarm" -> {

                // The exact-alarm permission screen exists only from API 31.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM
                    intent.data = Uri.parse("package:${context.packageName}")
                    // Only request code 1103 reports back, as "requestScheduleExactAlarmResult".
                    // Below API 31 nothing is launched, and the result is reported at once.
                    activity.startActivityForResult(intent, 1103)
                } else {
                    onActivityResult(1103)
                }

            }

            // 알람 재등록
            "reRegisterAlarm" -> {

                // 저장된 알람 목록 불러오기
                val alarmList = AlarmScheduler.loadAllAlarms(context)

                log("reRegisterAlarm .. alarmList '${alarmList.size}'")

                // The count includes each future alarm that was re-set, whatever setAlarm
                // returned, and each expired alarm for which checkNextAlarm returned true. For
                // example, one future alarm, one expired alarm with a next date and one expired
                // alarm without one give 2.
                var alarmCount = 0
                // 알람 목록 순회
                for (item in alarmList) {
                    // A record missing any of these keys throws JSONException. The exception is
                    // caught below, that record is not counted, and the loop continues with the
                    // next one.
                    try {
                        val alarmId = item.getInt("id")

                        val alarmCode = item.getInt("alarmCode")

                        val alarmMinute = item.getInt("alarmMinute")

                        val alarmAt = item.getLong("alarmAt")

                        val content = item.getJSONObject("content")
                        val title = content.getString("title")
                        val body = content.getString("body")

                        log(
                            "reRegisterAlarm .. alarm id '${alarmId}', code '${alarmCode}'" +
                                    ", title '${title}', body '${body}'"
                        )

                        // 현재 시간 이후의 알람인지 체크
                        if (alarmAt > System.currentTimeMillis()) {
                            // 알람 등록
                            val result = AlarmScheduler.setAlarm(
                                this.context, alarmId, alarmCode, alarmMinute, alarmAt, title, body
                            )
                            log(
                                "reRegisterAlarm .. setAlarm result '${result}'" +
                                        ", alarmAt '${CalendarDate.fromMillis(alarmAt)}'"
                            )

                        } else {
                            // 기간이 만료된 알람은 다음 알람을 확인한다.
                            val result = AlarmReceiver.checkNextAlarm(
                                this.context, alarmId, alarmCode
                            )
                            log(
                                "reRegisterAlarm .. checkNextAlarm result '${result}'" +
                                        ", alarmAt '${CalendarDate.fromMillis(alarmAt)}'"
                            )

                            // 기간이 만료되 알람이 등록도 안됐으면 건너뜀
                            if (!result) continue

                        }
                        // This is reached only for future alarms and for expired alarms whose next
                        // occurrence was registered, because the continue above skips the rest.
                        alarmCount++

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Dart receives the count, not the list, so it cannot tell which records were
                // skipped.
                flutterResult.success(alarmCount)
            }

            // 기기의 알람 업데이트
            "updateAlarm" -> {
                // The argument must be the alarm id as an Int. The stored record for that id
                // supplies every other scheduling value.
                val alarmId = method.arguments as Int
                val item = AlarmScheduler.loadAlarm(this.context, alarmId)

                // The reply stays 0 when no record is stored for this id. Otherwise it is whatever
                // setAlarm returns.
                var result = 0
                item?.also {
                    val alarmCode = item.getInt("alarmCode")

                    val alarmMinute = item.getInt("alarmMinute")

                    val alarmAt = item.getLong("alarmAt")

                    // alarmContinuous is only logged. It is not passed to setAlarm.
                    val alarmContinuous = item.getBoolean("alarmContinuous")

                    val content = item.getJSONObject("content")
                    val title = content.getString("title")
                    val body = content.getString("body")

                    log(
                        "updateAlarm .. alarm id '${alarmId}'" +
                                ", code '${alarmCode}', minute '${alarmMinute}', continuous '${alarmContinuous}'" +
                                ", alarmAt '${alarmAt}', title '${title}', body '${body}'"
                    )

                    // 알람 등록
                    result = AlarmScheduler.setAlarm(
                        this.context, alarmId, alarmCode, alarmMinute, alarmAt, title, body
                    )
                }

                flutterResult.success(result)
            }

            // 기기의 알람 등록
            "setAlarm" -> {
                // This takes the same steps as updateAlarm: load the stored record by id and
                // schedule it with setAlarm.
                val alarmId = method.arguments as Int
                val item = AlarmScheduler.loadAlarm(this.context, alarmId)

                var result = 0
                item?.also {
                    val alarmCode = item.getInt("alarmCode")

                    val alarmMinute = item.getInt("alarmMinute")

                    val alarmAt = item.getLong("alarmAt")

                    val alarmContinuous = item.getBoolean("alarmContinuous")

                    val content = item.getJSONObject("content")
                    val title = content.getString("title")
                    val body = content.getString("body")

                    log(
                        "setAlarm .. alarm id '${alarmId}'" +
                                ", code '${alarmCode}', minute '${alarmMinute}', continuous '${alarmContinuous}'" +
                                ", alarmAt '${alarmAt}', title '${title}', body '${body}'"
                    )

                    // 알람 등록
                    result = AlarmScheduler.setAlarm(
                        this.context, alarmId, alarmCode, alarmMinute, alarmAt, title, body
                    )
                }

                flutterResult.success(result)
            }

            // 기기의 알람 취소
            "cancelAlarm" -> {
                // Cancelling is keyed by alarmCode, unlike setAlarm and updateAlarm, which take
                // the alarm id.
                val alarmCode = method.arguments as Int

                val isCancel = AlarmScheduler.cancelAlarm(context, alarmCode)

                log("cancelAlarm .. alarmCode '${alarmCode}', isCancel '${isCancel}'")

                flutterResult.success(isCancel)
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////////

            // 서비스 시작
            "startAlarmForegroundService" -> {

                // 권한 확인
                if (AlarmScheduler.hasOverlayPermission(this.context)) {
                    // The service is only started when overlay permission is already granted.
                    // Otherwise the reply is false and nothing is started.
                    startService(this.context)
                    flutterResult.success(true)
                } else {
                    flutterResult.success(false)
                }

            }

            // 서비스 종료
            "stopAlarmForegroundService" -> {
                // This branch only unbinds through the private stopService. No stop request is
                // sent to the service from this class.
                stopService(this.context)
                flutterResult.success(true)
            }

            // 서비스 살아있는지 체크
            "runningAlarmForegroundService" -> {
                log("runningAlarmForegroundService .. serviceMessage '${foregroundService?.getStatus()}'")
                // This is false whenever the service is not bound, even if it was started, because
                // the status is read through the bound reference.
                flutterResult.success(isServiceAlive)
            }

            ///////////////////////////////////////////////////////////////////////////////////////////////////////

            "start" -> {
                // This answers a fixed "ok" and touches no state.
                flutterResult.success("ok")
            }

        }
    }

    /**
     * The arguments must be non-null, and the call goes over the companion channel shared by all
     * instances.
     */
    fun invokeFlutterMethod(method: String, arguments: Any) {
        alarmChannel.invokeMethod(method, arguments)
    }

    // 로그 출력 안 함
    private fun log(message: String) {
    }

    /**
     * Only codes 1102, 1103 and 1104 do anything here. Each of them re-reads the current
     * permission state and reports it to Dart, whatever result the settings screen returned.
     */
    fun onActivityResult(requestCode: Int) {
        log("onActivityResult .. requestCode '${requestCode}'")
        when(requestCode) {

            // 정확한 알람 예약
            1103 -> {
                val canScheduleExactAlarms = AlarmScheduler.hasExactAlarmPermission(context)
                log("onActivityResult .. canScheduleExactAlarms ${canScheduleExactAlarms}")
                invokeFlutterMethod("requestScheduleExactAlarmResult", canScheduleExactAlarms)
            }

            // 앱 알람 설정
            1102 -> {
                // This reads notification state through NotificationManagerCompat directly, not
                // through AlarmScheduler.isAppNotificationEnabled, which the
                // "areNotificationsEnabled" call uses.
                val areNotificationsEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
                log("onActivityResult .. areNotificationsEnabled ${areNotificationsEnabled}")

                // The service is started only when notifications are enabled and overlay
                // permission is also granted.
                if (areNotificationsEnabled) {
                    if (AlarmScheduler.hasOverlayPermission(context)) {
                        startService(context)
                    }
                }

                invokeFlutterMethod("requestAppNotificationsResult", areNotificationsEnabled)
            }

            // 오버레이 권한 결과
            1104 -> {

                // requestDrawOverlays only launches with 1104 from API 23, so older devices never
                // reach this branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val canDrawOverlays = Settings.canDrawOverlays(context)
                    log(
                        "onActivityResult .. canDrawOverlays '${canDrawOverlays}', bindService '${isServiceAlive}'"
                    )
                    // A granted permission starts and binds the service. A denied one unbinds it
                    // if it is bound.
                    when(canDrawOverlays) {
                        true -> startService(context)
                        else -> stopService(context)
                    }
                    invokeFlutterMethod("requestDrawOverlaysResult", canDrawOverlays)
                }

            }
        }
    }

    /**
     * Starting and binding are separate steps: the service is always started, then bound only if
     * no live reference is held.
     */
    private fun startService(context: Context) {

        log("serviceStart .. isBindService '${isServiceAlive}'")

        val intent = Intent(context, AlarmForegroundService::class.java)

        // 서비스 시작
        val component: ComponentName?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 a service started this way must call startForeground shortly after it
            // starts, as the platform requires.
            component = context.startForegroundService(intent)
        } else { // 버전 8 미만은 서비스 시작
            component = context.startService(intent)
        }

        log("serviceStart .. startService '${component}'")

        // Skipping the bind while a live reference exists keeps the same ServiceConnection from
        // being bound twice.
        if (!isServiceAlive) {
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    private fun stopService(context: Context) {

        log("serviceUnbind .. isBindService '${isServiceAlive}'")

        // Unbinding happens only while the bound service reports "alive". A connection that was
        // never bound is not passed to unbindService.
        if (isServiceAlive) {
            context.unbindService(serviceConnection)
            // This is cleared by hand because onServiceDisconnected is not called for a normal
            // unbind.
            foregroundService = null
        }
    }

    /**
     * This runs from the player's completion listener with the player that finished. It releases
     * that player and tells Dart "playSoundComplete" with true.
     */
    private fun playSoundComplete(alarmChannel: MethodChannel, mediaPlayer: MediaPlayer) {

        // 오디오 플레이어 종료
        mediaPlayer.also {
            it.release()
            this.mediaPlayer = null
        }

        // 오디오 종료 알림
        alarmChannel.invokeMethod("playSoundComplete", true)
    }

}
