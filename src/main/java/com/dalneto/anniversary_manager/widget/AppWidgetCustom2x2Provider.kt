/*
 * Draws a home-screen widget showing up to six rows, each with a name, a date and a leftDays
 * number, over a rounded background bitmap. onUpdate first records the ids it was given. It then
 * draws each id whose stored update key differs from formatNow() and writes that key. Finally it
 * deletes every preference key starting with "custom_2x2" except the update keys of those ids.
 * onReceive runs the parent's handling, then on each update broadcast does a one-time
 * clearUpdateTime and re-registers the alarm. The enable, disable and delete broadcasts each go to
 * a single helper. All state lives in the SharedPreferences returned by getPrefs.
 */
package com.dalneto.anniversary_manager.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import com.dalneto.anniversary_manager.R
import anniversary.JsonAccessor

/**
 * Keys it reads and writes: custom_2x2_<widgetId>_update holds the toDateKey at which that id was
 * last handled, ids_custom_2x2 holds the comma-joined ids, and buildNumber_custom_2x2 gates the
 * one-time reset in onReceive.
 */
class AppWidgetCustom2x2Provider : WidgetProvider() {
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
     * @param context          The Context in which this receiver is
     * running.
     * @param appWidgetManager A AppWidgetManager object you can call
     * [AppWidgetManager.updateAppWidget]
     * on.
     * @param appWidgetIds     The appWidgetIds for which an update is needed. Note
     * that this may be all of the AppWidget instances for this
     * provider, or just a subset of them.
     *
     * @see .onAppWidgetOptionsChanged
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // One preferences object serves the whole call: the key scan, the id list, the per-widget
        // update keys and the final cleanup all use it.
        val sharedData = getPrefs(context)

        log("onUpdate .. widgetData '${sharedData.all.keys}', DEVELOP_MODE 'false'")

        // Starts as every key with the custom_2x2 prefix; each id's update key is struck off
        // below, and whatever remains is deleted at the end. For example, with ids [5] and stored
        // keys custom_2x2_5_update and custom_2x2_9_update, only the second is removed. Keys such
        // as ids_custom_2x2 and buildNumber_custom_2x2 do not start with the prefix and are never
        // collected.
        val unusedWidgetKeys = mutableListOf<String>()
        for (widgetKey in sharedData.all.keys) {
            if (!widgetKey.startsWith("custom_2x2")) continue
            unusedWidgetKeys.add(widgetKey)
        }

        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")

        // save enabled widgetIds
        run {
            // Joins the ids with commas and no trailing separator, so [3, 7] gives "3,7" and an
            // empty array stores "".
            var widgetIds = ""
            for (widgetId in appWidgetIds) {
                widgetIds = "$widgetIds${if (widgetIds.isNotEmpty()) "," else ""}$widgetId"
            }

            val editor = sharedData.edit()
            editor.putString("ids_custom_2x2", widgetIds)
            editor.apply()

            log("onUpdate .. enabled widgetIds '$widgetIds'")
        }

        // Computed once, so every widget in this call is compared against and stamped with the
        // same value.
        val toDateKey = formatNow()

        var changeDate = false
        // With no ids, nothing is drawn, changeDate stays false, and the cleanup below deletes
        // every custom_2x2 key.
        if (appWidgetIds.isNotEmpty()) {
            // Loaded once before the loop and shared by every widget. maxCount 6 matches the six
            // row layouts filled below.
            val repeatItems = loadRepeatDateList(context, maxCount = 6)

            for (widgetId in appWidgetIds) {
                val updateKey = "custom_2x2_${widgetId}_update"
                val updateDate = sharedData.getString(updateKey, "") ?: ""
                // Because the same key is written after handling, each widget is drawn at most
                // once per toDateKey value. A second call with an unchanged value only rewrites
                // the key.
                changeDate = updateDate != toDateKey

                log("onUpdate .. widgetId '$widgetId', changeDate '$changeDate', updateDate '$updateDate', toDateKey '$toDateKey'")

                // clear unused list
                unusedWidgetKeys.remove(updateKey)

                if (changeDate) {
                    // A fresh RemoteViews is built from the layout on each draw, so every view
                    // state this widget needs is set again below rather than carried over.
                    val views = RemoteViews(context.packageName, R.layout.widget_custom_2x2_layout)
                    views.setOnClickPendingIntent(
                        R.id.widget_image_background,
                        buildSettingPendingIntent(context, WidgetType.CUSTOM_2X2, widgetId)
                    )

                    // The setting is read per widget, so each instance keeps its own colours and
                    // font offsets.
                    val settingJson = loadWidgetSetting(context, WidgetType.CUSTOM_2X2.ordinal, widgetId)

                    log("onUpdate .. widgetId $widgetId, settingJson '$settingJson'")

                    val colorBackground = settingJson.getInt("colorBackground", Color.WHITE)
                    val colorName = settingJson.getInt("colorName", Color.BLACK)
                    // The literal is a Long because it exceeds Int range; toInt() keeps the same
                    // 32 bits as a negative ARGB Int.
                    val colorDate = settingJson.getInt("colorDate", 0xFF4F73BC.toInt())
                    val colorLeftDays = settingJson.getInt("colorLeftDays", 0xFFDD4644.toInt())
                    // The stored offset counts half-dips through float division: an offset of 4
                    // gives 15dp and 3 gives 14.5dp. The date size follows the same rule from
                    // 11dp.
                    val fontSizeName = 13.0f + settingJson.getInt("fontSizeName") / 2.0f
                    val fontSizeDate = 11.0f + settingJson.getInt("fontSizeDate") / 2.0f
                    // Unlike the two sizes above, this offset adds whole dips: 2 gives 20dp.
                    val fontSizeLeftDays = 18.0f + settingJson.getInt("fontSizeLeftDays")

                    // The orientation chosen here decides which width and height values are read
                    // for this widget.
                    val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    val width = getWidgetWidth(appWidgetManager, widgetId, isPortrait)
                    val height = getWidgetHeight(appWidgetManager, widgetId, isPortrait)

                    log("onUpdate .. isPortrait '$isPortrait', width '$width', height '$height'")

                    // Only this widget is skipped: its update key is not written, so it is drawn
                    // on a later update, while later ids and the key cleanup still run.
                    if (width <= 0 || height <= 0) continue

                    // The background is drawn at the measured size, which is why the zero-size
                    // check must come first.
                    val bgBitmap = createRoundBitmap(width, height, colorBackground)
                    views.setImageViewBitmap(R.id.widget_image_background, bgBitmap)

                    // Index i here must match the i branch of the when below; reordering one
                    // without the other puts text into rows that are hidden or shown incorrectly.
                    val viewId = intArrayOf(
                        R.id.widget_first_layout, R.id.widget_second_layout, R.id.widget_third_layout,
                        R.id.widget_fourth_layout, R.id.widget_fifth_layout, R.id.widget_sixth_layout
                    )
                    // An exception in any row is logged and ends the row loop. The views already
                    // set are still pushed by updateAppWidget, and the update key is still
                    // written.
                    try {
                        for (index in 0 until 6) {
                            // Rows beyond the item count are hidden: with 2 items, indexes 2 to 5
                            // are set to GONE.
                            if (index >= repeatItems.size) {
                                views.setViewVisibility(viewId[index], View.GONE)
                                log("onUpdate .. removeAllViews $index")
                                continue
                            }
                            // Visibility is set explicitly for filled rows rather than relying on
                            // the layout's default.
                            views.setViewVisibility(viewId[index], View.VISIBLE)

                            val item = JsonAccessor(repeatItems[index])
                            var title = item.getString("name")
                            val date = item.getString("date")
                            val leftDays = item.getInt("leftDays")
                            val repeatCount = item.getInt("repeatCount")
                            // A positive count is appended in parentheses, so a name of Anna with
                            // count 3 shows as "Anna(3)"; zero or negative counts leave the name
                            // unchanged.
                            if (repeatCount > 0) {
                                title += "($repeatCount)"
                            }

                            log("onUpdate .. index $index, title '$title', date '$date', leftDays '$leftDays'")
                            // Each branch sets the same nine properties on its own row's three
                            // text views, using the sizes and colours computed once above.
                            when (index) {
                                0 -> {
                                    views.setTextViewText(R.id.widget_text_first_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_first_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_first_title, colorName)
                                    views.setTextViewText(R.id.widget_text_first_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_first_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_first_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_first_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_first_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_first_leftDays, colorLeftDays)
                                }
                                1 -> {
                                    views.setTextViewText(R.id.widget_text_second_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_second_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_second_title, colorName)
                                    views.setTextViewText(R.id.widget_text_second_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_second_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_second_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_second_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_second_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_second_leftDays, colorLeftDays)
                                }
                                2 -> {
                                    views.setTextViewText(R.id.widget_text_third_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_third_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_third_title, colorName)
                                    views.setTextViewText(R.id.widget_text_third_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_third_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_third_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_third_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_third_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_third_leftDays, colorLeftDays)
                                }
                                3 -> {
                                    views.setTextViewText(R.id.widget_text_fourth_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_fourth_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_fourth_title, colorName)
                                    views.setTextViewText(R.id.widget_text_fourth_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_fourth_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_fourth_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_fourth_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_fourth_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_fourth_leftDays, colorLeftDays)
                                }
                                4 -> {
                                    views.setTextViewText(R.id.widget_text_fifth_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_fifth_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_fifth_title, colorName)
                                    views.setTextViewText(R.id.widget_text_fifth_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_fifth_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_fifth_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_fifth_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_fifth_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_fifth_leftDays, colorLeftDays)
                                }
                                5 -> {
                                    views.setTextViewText(R.id.widget_text_sixth_title, title)
                                    views.setTextViewTextSize(R.id.widget_text_sixth_title, TypedValue.COMPLEX_UNIT_DIP, fontSizeName)
                                    views.setTextColor(R.id.widget_text_sixth_title, colorName)
                                    views.setTextViewText(R.id.widget_text_sixth_date, date)
                                    views.setTextViewTextSize(R.id.widget_text_sixth_date, TypedValue.COMPLEX_UNIT_DIP, fontSizeDate)
                                    views.setTextColor(R.id.widget_text_sixth_date, colorDate)
                                    views.setTextViewText(R.id.widget_text_sixth_leftDays, leftDays.toString())
                                    views.setTextViewTextSize(R.id.widget_text_sixth_leftDays, TypedValue.COMPLEX_UNIT_DIP, fontSizeLeftDays)
                                    views.setTextColor(R.id.widget_text_sixth_leftDays, colorLeftDays)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        log("onUpdate .. e $e")
                    }
                    // Replaces the whole widget content with these views.
                    appWidgetManager.updateAppWidget(widgetId, views)
                }

                // Reached both after a draw and when the date is unchanged. It is not reached for
                // a widget skipped by the size check.
                val editor = sharedData.edit()
                editor.putString(updateKey, toDateKey)
                editor.apply()
            }
        }

        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")

        // remove unused widget settings
        for (unusedWidgetKey in unusedWidgetKeys) {
            // Each key is removed with its own edit and apply.
            sharedData.edit().remove(unusedWidgetKey).apply()
        }

        // changeDate holds only the comparison from the last id in the loop, so last_update_time
        // is written only when that last widget's stored date differed.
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
     * @param intent  The Intent being received.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The parent's handling runs first; the action-specific steps below follow it.
        super.onReceive(context, intent)

        log("onReceive .. custom_2x2 intent '${intent.action}'")

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // A missing value reads as 0. The key lives outside the custom_2x2 prefix, so
                // onUpdate's cleanup does not remove it.
                val buildNumber = getPrefs(context).getInt("buildNumber_custom_2x2", 0)
                log("onReceive .. buildNumber '$buildNumber', versionCode '16'")
                // Storing 16 means clearUpdateTime runs for this prefix only once while the stored
                // number is below 16. Later update broadcasts skip the block.
                if (buildNumber < 16) {
                    getPrefs(context).edit().putInt("buildNumber_custom_2x2", 16).apply()
                    clearUpdateTime(context, "custom_2x2")
                }

                // The previous alarm under this name is removed before a new one is registered for
                // the same intent on every update broadcast.
                removePreviousAlarm("AppWidgetCustom2x2Provider")
                registerAlarm(context, intent, "AppWidgetCustom2x2Provider")
            }
            // Enabling runs the same clearUpdateTime call as the one-time reset above.
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> clearUpdateTime(context, "custom_2x2")
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> removePreviousAlarm("AppWidgetCustom2x2Provider")
            // Receives both the widget type and the provider's class path as a string.
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> checkWidgetSetting(context, WidgetType.CUSTOM_2X2, "widget.AppWidgetCustom2x2Provider")
        }
    }

    /**
     * Adds only logging of the deleted ids after the parent's handling; stored keys for those ids
     * are removed by the cleanup in onUpdate.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)

        log("onDeleted .. appWidgetIds '${appWidgetIds.contentToString()}'")
    }
}
