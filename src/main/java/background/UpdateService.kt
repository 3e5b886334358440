package background

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Intent
import android.content.IntentFilter
import com.dalneto.anniversary_manager.receiver.TimeTickReceiver
import com.dalneto.anniversary_manager.widget.WidgetProvider

/**
 * Refreshes all widgets, run as the periodic job or started by the app. While it runs it listens for
 * TIME_TICK, which the manifest can't deliver.
 */
class UpdateService : JobService() {
    private val timeTickReceiver = TimeTickReceiver()

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(Intent.ACTION_TIME_TICK)
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        registerReceiver(timeTickReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        WidgetProvider.updateWidgetAll(this)
        return START_STICKY
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        WidgetProvider.updateWidgetAll(this)
        return false
    }

    override fun onStopJob(params: JobParameters?): Boolean = false

    override fun onDestroy() {
        unregisterReceiver(timeTickReceiver)
        super.onDestroy()
    }
}
