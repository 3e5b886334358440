package com.dalneto.anniversary_manager.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.widget.RemoteViews
import com.dalneto.anniversary_manager.R
import org.json.JSONObject

/**
 * Provider for the 2x1 widget, which shows a single entry: either the first item from
 * loadRepeatDateList or the item chosen by targetId. Its preference keys use the "dDay_2x1"
 * prefix.
 */
class AppWidgetDDay2x1Provider : WidgetProvider() {

    /**
     * This is called to update the App Widget at intervals defined by the
     * updatePeriodMillis attribute in the AppWidgetProviderInfo. This method
     * is also called when the user adds the App Widget, so it should perform
     * the essential setup, such as define event handlers for Views and start
     * a temporary Service, if necessary. However, if you have declared a
     * configuration Activity, this method is not called when the user adds
     * the App Widget, but is called for the subsequent updates. It is the
     * responsibility of the configuration Activity to perform the first
     * update when configuration is done.
     *
     * @param context The Context in which this receiver is running.
     * @param appWidgetManager A AppWidgetManager object you can call
     * [AppWidgetManager.updateAppWidget] on.
     * @param appWidgetIds The appWidgetIds for which an update is needed. Note
     * that this may be all of the AppWidget instances for this
     * provider, or just a subset of them.
     *
     * @see .onAppWidgetOptionsChanged
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val sharedData = getPrefs(context)
        log("onUpdate .. widgetData '${sharedData.all.keys}', DEVELOP_MODE 'false'")

        val unusedWidgetKeys = mutableListOf<String>()
        for (widgetKey in sharedData.all.keys) {
            // Keys not struck off in the loop below are deleted at the end. "ids_dDay_2x1" and
            // "buildNumber_dDay_2x1" do not start with the prefix.
            if (!widgetKey.startsWith("dDay_2x1")) continue
            unusedWidgetKeys.add(widgetKey)
        }

        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")

        // save enabled widgetIds
        run {
            var widgetIds = ""
            for (widgetId in appWidgetIds) {
                widgetIds = "$widgetIds${if (widgetIds.isNotEmpty()) "," else ""}$widgetId"
            }

            val editor = sharedData.edit()
            editor.putString("ids_dDay_2x1", widgetIds)
            editor.apply()

            log("onUpdate .. enabled widgetIds '$widgetIds'")
        }

        val toDateKey = formatNow()

        var changeDate = false
        if (appWidgetIds.isNotEmpty()) {
            for (widgetId in appWidgetIds) {
                // An id whose update key is not yet stored is passed to
                // AppWidgetDialog.setPendingWidgetId. This covers a new instance or one whose key
                // was cleared. A stored key is instead kept out of cleanup.
                val updateKey = "dDay_2x1_${widgetId}_update"
                val updateDate = sharedData.getString(updateKey, "") ?: ""
                // Overwritten for each widget, so only the last widget decides whether
                // last_update_time is written.
                changeDate = updateDate != toDateKey
                log("onUpdate .. widgetId '$widgetId', changeDate '$changeDate', updateDate '$updateDate', toDateKey '$toDateKey'")

                // clear unused list
                if (unusedWidgetKeys.contains(updateKey)) {
                    unusedWidgetKeys.remove(updateKey)
                } else {
                    // register widgetId
                    AppWidgetDialog.setPendingWidgetId(widgetId)
                    log("onUpdate .. dDay_2x1 register widgetId '$widgetId'")
                }

                if (changeDate) {
                    val views = RemoteViews(context.packageName, R.layout.widget_dday_2x1_layout)
                    views.setOnClickPendingIntent(
                        R.id.widget_image_background,
                        buildSettingPendingIntent(context, WidgetType.D_DAY_2X1, widgetId)
                    )

                    val settingJson = loadWidgetSetting(context, WidgetType.D_DAY_2X1.ordinal, widgetId)
                    val targetId = settingJson.getInt("targetId")
                    val colorBackground = settingJson.getInt("colorBackground", Color.WHITE)
                    val colorName = settingJson.getInt("colorName", Color.BLACK)
                    val colorDate = settingJson.getInt("colorDate", 0xFF4F73BC.toInt())
                    val colorLeftDays = settingJson.getInt("colorLeftDays", 0xFFDD4644.toInt())
                    // Name and date steps add 1 dp each, and left-days steps add 2 dp each. Steps
                    // of 2, 1 and 3 give 16, 12.5 and 42.
                    val fontSizeName = 14.0f + settingJson.getInt("fontSizeName")
                    val fontSizeDate = 11.5f + settingJson.getInt("fontSizeDate")
                    val fontSizeLeftDays = 36.0f + settingJson.getInt("fontSizeLeftDays") * 2.0f

                    val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    val width = getWidgetWidth(appWidgetManager, widgetId, isPortrait)
                    val height = getWidgetHeight(appWidgetManager, widgetId, isPortrait)
                    log("onUpdate .. isPortrait '$isPortrait', width '$width', height '$height'")
                    // A widget with no size yet is skipped without storing its update key, so it
                    // is drawn on a later update; later ids and the cleanup still run.
                    if (width <= 0 || height <= 0) continue

                    val bgBitmap = createRoundBitmap(width, height, colorBackground)
                    views.setImageViewBitmap(R.id.widget_image_background, bgBitmap)

                    var repeatDate: JSONObject? = null
                    // With targetId 0, the first list entry is used when the list is non-empty.
                    // Otherwise, and for any other targetId, loadRepeatDate(context, targetId)
                    // supplies the item.
                    if (targetId == 0) {
                        val repeatItems = loadRepeatDateList(context, maxCount = 1)
                        if (repeatItems.isNotEmpty()) repeatDate = repeatItems.first()
                    }

                    repeatDate = repeatDate ?: loadRepeatDate(context, targetId)

                    // org.json getString and getInt throw JSONException on a missing key. Nothing
                    // here catches it, so onUpdate ends before updateAppWidget runs and before the
                    // update key is written.
                    val itemName = repeatDate.getString("name")
                    val itemDate = repeatDate.getString("date")
                    val itemLeftDays = repeatDate.getInt("leftDays")
                    val repeatCount = repeatDate.getInt("repeatCount")
                    // For example, a name of "Wedding" with a repeat count of 3 shows as
                    // "Wedding(3)".
                    val title = if (repeatCount > 0) "$itemName($repeatCount)" else itemName

                    log("onUpdate .. title '$title', date '$itemDate', leftDays '$itemLeftDays'")
                    views.setTextViewText(R.id.widget_text_title, title)
                    views.setTextViewTextSize(R.id.widget_text_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                    views.setTextColor(R.id.widget_text_title, colorName)
                    views.setTextViewText(R.id.widget_text_date, itemDate)
                    views.setTextViewTextSize(R.id.widget_text_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                    views.setTextColor(R.id.widget_text_date, colorDate)
                    views.setTextViewText(R.id.widget_text_leftDays, itemLeftDays.toString())
                    views.setTextViewTextSize(R.id.widget_text_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                    views.setTextColor(R.id.widget_text_leftDays, colorLeftDays)

                    appWidgetManager.updateAppWidget(widgetId, views)
                }

                // Written for skipped widgets too, so the stored key tracks the last formatNow()
                // value seen for this id.
                val editor = sharedData.edit()
                editor.putString(updateKey, toDateKey)
                editor.apply()
            }
        }

        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")

        // remove unused widget settings
        for (unusedWidgetKey in unusedWidgetKeys) {
            sharedData.edit().remove(unusedWidgetKey).apply()
        }

        if (changeDate) {
            val editor = sharedData.edit()
            editor.putString("last_update_time", toDateKey)
            editor.apply()
        }
    }

    /**
     * Receives the normal broadcast that we're interested in and calls one
     * of the event methods: onEnabled, onDisabled, onDeleted, onUpdate, or
     * onReceive(Context, Intent) (for provider-specific broadcasts). The
     * onReceive(Context, Intent) method is a good place to handle custom
     * broadcasts.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        log("onReceive .. dDay_2x1 intent '${intent.action}'")

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // A missing value reads as 0, so the first UPDATE broadcast stores 16 and runs
                // clearUpdateTime once for this prefix.
                val buildNumber = getPrefs(context).getInt("buildNumber_dDay_2x1", 0)
                log("onReceive .. buildNumber '$buildNumber', versionCode '16'")
                if (buildNumber < 16) {
                    getPrefs(context).edit().putInt("buildNumber_dDay_2x1", 16).apply()
                    clearUpdateTime(context, "dDay_2x1")
                }

                AppWidgetDialog.setPendingWidgetType(WidgetType.D_DAY_2X1.ordinal)
                // On every UPDATE broadcast, the previous alarm is removed before a new one is
                // registered under the same name.
                removePreviousAlarm("AppWidgetDDay2x1Provider")
                registerAlarm(context, intent, "AppWidgetDDay2x1Provider")
            }
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> clearUpdateTime(context, "dDay_2x1")
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> removePreviousAlarm("AppWidgetDDay2x1Provider")
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> checkWidgetSetting(context, WidgetType.D_DAY_2X1, "widget.AppWidgetDDay2x1Provider")
        }
    }

}
