/*
 * Redraws every widget when a minute tick or clock change finds that the stored widget update date
 * no longer matches today's formatted date.
 */
package com.dalneto.anniversary_manager.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalneto.anniversary_manager.widget.WidgetProvider

class TimeTickReceiver : BroadcastReceiver() {
    private fun log(data: String) {
    }
    override fun onReceive(context: Context, intent: Intent) {
        log("onReceive .. intent $intent")
        when (intent.action) {
            Intent.ACTION_TIME_TICK, Intent.ACTION_TIME_CHANGED -> {
                val prefs = WidgetProvider.getPrefs(context)

                val widgetUpdateDate = prefs.getString("widgetUpdateDate", "") ?: ""
                val toDate = WidgetProvider.formatNow()
                // Any difference counts, not only a later day: an empty stored value or a clock
                // set backwards also triggers updateWidgetAll.
                val changeDate = widgetUpdateDate.compareTo(toDate) != 0
                log("onReceive .. changeDate '$changeDate', widgetUpdateDate '$widgetUpdateDate', today '$toDate'")
                if (changeDate) {
                    WidgetProvider.updateWidgetAll(context)
                    log("onReceive .. sendBroadcast")
                }
            }
        }
    }
}
