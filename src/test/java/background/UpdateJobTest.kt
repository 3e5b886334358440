/*
 * Drives the updateJob and updateService methods of the android_app_retain channel under
 * Robolectric. The first test expects repeated scheduling to leave one periodic UpdateService job.
 * The second expects a time tick to refresh widgets only when the stored widgetUpdateDate differs
 * from the current formatted time.
 */
package background

import android.app.job.JobScheduler
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.app
import com.dalneto.anniversary_manager.widget.WidgetProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    @Test
    fun updateJobSchedulesTheWidgetJobOnce() {
        val (_, messenger) = TestSupport.launch()
        messenger.callFromDart("android_app_retain", "updateJob")
        // The second call must find the pending job and add none, which the single-job assertion
        // below checks.
        messenger.callFromDart("android_app_retain", "updateJob")
        val jobs = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        assertEquals(1, jobs.size)
        assertEquals(UpdateService::class.java.name, jobs[0].service.className)
        assertTrue(jobs[0].isPeriodic)
        // This is true here because the job is already pending, so this call schedules nothing.
        assertTrue(JobHelper.getJobInfo(app))
    }

    @Test
    fun updateServiceStartsAndATimeTickAfterTheStampChangedRefreshesWidgets() {
        val (_, messenger) = TestSupport.launch()
        messenger.callFromDart("android_app_retain", "updateService")
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        // Creating the service registers its tick receiver; without it the broadcasts below would
        // reach no receiver.
        Robolectric.buildService(UpdateService::class.java).create()
        val broadcasts = shadowOf(app).broadcastIntents
        // A stamp equal to the current formatted time is expected to make the tick send no widget
        // update.
        WidgetProvider.getPrefs(app).edit().putString("widgetUpdateDate", WidgetProvider.formatNow()).apply()
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        TestSupport.idle()
        assertEquals(0, broadcasts.count { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })

        WidgetProvider.getPrefs(app).edit().putString("widgetUpdateDate", "2000.01.01 00:00").apply()
        // With an old stamp, the same tick is expected to update the three widget providers in
        // this order.
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        TestSupport.idle()
        val updated = broadcasts.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.map { it.component!!.shortClassName }
        assertEquals(listOf(".widget.AppWidgetDDay2x1Provider", ".widget.AppWidgetCustom2x1Provider", ".widget.AppWidgetCustom2x2Provider"), updated)
    }
}
