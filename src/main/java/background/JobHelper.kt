/*
 * Schedules the periodic job that runs UpdateService under one fixed job id, so the scheduler can
 * report whether that job is already pending.
 */
package background

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context

class JobHelper {
    companion object {
        private const val UPDATE_JOB_ID = 1

        /**
         * True when the periodic widget-update job is already scheduled; otherwise schedules it and
         * returns false.
         */
        fun getJobInfo(context: Context): Boolean {
            val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // A job pending under that id means an earlier call already scheduled it, so returning
            // here keeps a single periodic job.
            if (scheduler.getPendingJob(UPDATE_JOB_ID) != null) return true

            val job = JobInfo.Builder(UPDATE_JOB_ID, ComponentName(context, UpdateService::class.java))
                .setPeriodic(JobInfo.getMinPeriodMillis())
                .build()
            scheduler.schedule(job)
            return false
        }
    }
}
