/*
 * Keeps an alarm alive as a foreground service that shows a silent, ongoing notification. Each
 * start request raises startCount and posts notification id 1 again through startForeground,
 * choosing the special-use type on Android 14 and later. Clients bind through LocalBinder to reach
 * the instance directly, and when the last one unbinds the service stops itself. Tapping the
 * notification opens the package's launch intent with an alarm payload.
 */
package com.dalneto.anniversary_manager.alarm

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import anniversary.CalendarDate
import com.dalneto.anniversary_manager.R

class AlarmForegroundService : Service() {
    private val binder = LocalBinder()
    override fun onBind(intent: Intent): IBinder = binder
    inner class LocalBinder : Binder() {
        fun getService(): AlarmForegroundService = this@AlarmForegroundService
    }

    /**
     * Set in onCreate and only logged, like startCount, which counts start requests since this
     * instance was created.
     */
    private var createDate: CalendarDate? = null
    private var startCount = 0

    fun getStatus(): String {
        return "alive"
    }

    val context: Context get() = applicationContext

    override fun onCreate() {
        startCount = 0
        createDate = CalendarDate.now()
        log("onCreate .. createDate $createDate, startCount $startCount")
        super.onCreate()
    }

    override fun onDestroy() {
        log("onDestroy .. ")
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startCount += 1

        log("onStartCommand .. createDate $createDate, startCount $startCount")
        val notification = createNotification()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            // Using the same id on every start replaces the shown notification instead of adding
            // another.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        else
            startForeground(1, notification)
        // Returns the base class's default restart mode.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        log("onUnbind .. createDate $createDate, startCount $startCount")
        // Stops the service even if it was also started, so the last unbind ends the foreground
        // notification.
        stopSelf()
        return super.onUnbind(intent)
    }


    private fun createNotification(): Notification {
        val title = context.getString(R.string.alarm_notification_title)
        val description = context.getString(R.string.alarm_notification_description)
        log("createNotificationBuilder .. title '$title', description '$description'")


        // The package's launch intent may be null; the extras mark this tap as coming from the
        // alarm notification with id 0.
        val intent = AlarmFullscreenActivity.getLaunchIntent(context)?.apply {
            action = "SELECT_NOTIFICATION"
            putExtra("notificationId", 0)
            putExtra("payload", """{"type": "alarm", "alarmId": 0}""")
        }
        // FLAG_UPDATE_CURRENT swaps in these extras if a PendingIntent with request code 1 already
        // exists; FLAG_IMMUTABLE exists only from API 23.
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        else
            PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(context, 1, intent, flag)

        val notification = NotificationCompat.Builder(context, "channel_alarm")
            .setSmallIcon(R.drawable.icon_notification)
            .setContentTitle(title)
            .setContentText(description)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setContentIntent(pendingIntent)
            .build()
        return notification
    }

    fun log(message: String) {}
}
