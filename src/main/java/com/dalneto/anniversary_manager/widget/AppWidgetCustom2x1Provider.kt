/*
 * Runs a 2x1 home-screen widget that lists up to three upcoming repeat dates with colors and font
 * sizes set per widget. onReceive handles lifecycle broadcasts. On an update broadcast it clears
 * stored update times once while the stored build number is below 16, then re-registers the
 * widget's alarm through WidgetProvider helpers. onUpdate redraws only the widgets whose
 * "custom_2x1_<id>_update" preference differs from today's formatted date, stores today's date
 * back, and deletes custom_2x1 keys that no current id claims. All of this state lives in the
 * shared prefs from getPrefs.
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
import anniversary.JsonAccessor
import com.dalneto.anniversary_manager.R

class AppWidgetCustom2x1Provider : WidgetProvider() {
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        log("onReceive .. custom_2x1 intent '${intent.action}'")
        // The name passed on delete is "widget." plus the simple class name, e.g.
        // "widget.AppWidgetCustom2x1Provider".
        val widgetClassName = "widget.${this::class.java.simpleName}"
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                clearUpdateTime(context,"custom_2x1")
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                checkWidgetSetting(context, WidgetType.CUSTOM_2X1, widgetClassName)
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                removePreviousAlarm(this::class.java.simpleName)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                // 코드 업데이트 이후 변화가 있는 경우
                var buildNumber = getPrefs(context).getInt("buildNumber_custom_2x1",0)
                log("onReceive .. buildNumber '$buildNumber', versionCode '16', ${getPrefs(context).all.keys}")
                // A missing key reads as 0, so a first update broadcast also enters this branch;
                // once 16 is stored, later broadcasts skip the clearUpdateTime call.
                if (buildNumber < 16) {
                    buildNumber = 16
                    // 위젯 갱신
                    getPrefs(context).edit().putInt("buildNumber_custom_2x1", buildNumber).apply()

                    clearUpdateTime(context,"custom_2x1")
                }

                // Each update broadcast removes the alarm registered under this class name before
                // registering a new one.
                removePreviousAlarm(this::class.java.simpleName)
                registerAlarm(context, intent, this::class.java.simpleName)
            }
        }
    }
    /**
     * The system calls this with the ids that are currently placed, and the pass works through
     * them in order.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        val prefs = getPrefs(context)
        log("onUpdate .. widgetData '${prefs.all.keys}', DEVELOP_MODE 'false'")
        val unusedWidgetKeys = mutableListOf<String>()
        // Every key starting with "custom_2x1" is taken as unused unless a current id claims it
        // below. "ids_custom_2x1" and "buildNumber_custom_2x1" lack that prefix, so they are never
        // deleted here.
        prefs.all.keys.forEach {
            if (it.startsWith("custom_2x1")) unusedWidgetKeys.add(it)
        }
        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")
        // Joins ids with commas, e.g. [5, 9, 12] gives "5,9,12". An empty array gives "".
        val ids = appWidgetIds.fold("") { acc, id ->
            "$acc${if (acc.isNotEmpty()) "," else ""}$id"
        }
        prefs.edit().putString("ids_custom_2x1",ids).apply()
        log("onUpdate .. enabled widgetIds '$ids'")

        val toDate = formatNow()
        var changeDate = false
        // With no ids the loop is skipped, so every custom_2x1 key is deleted below and
        // last_update_time is left alone.
        if (appWidgetIds.isNotEmpty()) {
            // The list is read once and shared by all widgets. Only its first three entries can
            // appear, one per view slot.
            val repeatDateList = loadRepeatDateList(context,3)
            appWidgetIds.forEach { widgetId ->
                val key = "custom_2x1_${widgetId}_update"
                val updateDate = prefs.getString(key, "") ?: ""
                // A stored value that is empty, whether never written or cleared, never equals
                // today, so that widget is drawn.
                changeDate = updateDate.compareTo(toDate) != 0
                log("onUpdate .. widgetId '$widgetId', changeDate '$changeDate', updateDate '$updateDate', toDateKey '$toDate'")
                unusedWidgetKeys.remove(key)
                if (changeDate) {
                    val views = RemoteViews(context.packageName, R.layout.widget_custom_2x1_layout)
                    val widgetType = WidgetType.CUSTOM_2X1
                    views.setOnClickPendingIntent(R.id.widget_image_background, buildSettingPendingIntent(context, widgetType, widgetId))

                    // Keys missing from the setting fall back to the defaults given in each call.
                    val widgetSetting = loadWidgetSetting(context, widgetType.ordinal, widgetId)
                    val colorBackground = widgetSetting.getInt("colorBackground", Color.WHITE)
                    val colorName = widgetSetting.getInt("colorName",Color.BLACK)
                    val colorDate = widgetSetting.getInt("colorDate",0xFF4F73BC.toInt())
                    val colorLeftDays = widgetSetting.getInt("colorLeftDays",0xFFDD4644.toInt())
                    // Integer settings are halved as floats, so odd values give half steps. For
                    // example, fontSizeName 3 gives 14.5 dp, and fontSizeLeftDays 2 gives 20 dp
                    // with no halving.
                    val titleTextSize = 13F + widgetSetting.getInt("fontSizeName")/2F
                    val dateTextSize = 11F + widgetSetting.getInt("fontSizeDate")/2F
                    val leftDaysTextSize = 18F + widgetSetting.getInt("fontSizeLeftDays")

                    // Width and height are read for the current orientation, so rotating can
                    // change the size of the bitmap.
                    val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                    val width = getWidgetWidth(appWidgetManager, widgetId, isPortrait)
                    val height = getWidgetHeight(appWidgetManager, widgetId, isPortrait)
                    log("onUpdate .. isPortrait '$isPortrait', width '$width', height '$height'")
                    // Only this widget is skipped. Its date is not stored, so it is redrawn next
                    // time; later ids and the key cleanup still run on this pass.
                    if (width <= 0 || height <= 0) return@forEach

                    // The background is a bitmap sized to the measured widget and filled with
                    // colorBackground. It also serves as the click target for the settings intent
                    // set above.
                    val bgBitmap = createRoundBitmap(width, height, colorBackground)
                    views.setImageViewBitmap(R.id.widget_image_background, bgBitmap)

                    val viewIds = intArrayOf(R.id.widget_first_layout, R.id.widget_second_layout, R.id.widget_third_layout)
                    for (i in viewIds.indices) {
                        try {
                            // Slots past the end of the list are hidden. A list of 2, for example,
                            // shows the first two slots and hides the third.
                            if (i >= repeatDateList.size) {
                                views.setViewVisibility(viewIds[i], View.GONE)
                                log("onUpdate .. removeAllViews $i")
                                continue
                            } else {
                                views.setViewVisibility(viewIds[i], View.VISIBLE)
                                val data = JsonAccessor(repeatDateList[i])
                                var name = data.getString("name")
                                val date = data.getString("date")
                                val leftDays = data.getInt("leftDays")
                                val repeatCount = data.getInt("repeatCount")
                                // A positive repeat count is added to the name, e.g. "Wedding"
                                // with 3 becomes "Wedding(3)".
                                if (repeatCount > 0) name += "($repeatCount)"
                                log("onUpdate .. index $i, title '$name', date '$date', leftDays '$leftDays'")
                                when (i) {
                                    0 -> {
                                        views.setTextViewText(R.id.widget_text_first_title, name)
                                        views.setTextViewTextSize(R.id.widget_text_first_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize)
                                        views.setTextColor(R.id.widget_text_first_title, colorName)
                                        views.setTextViewText(R.id.widget_text_first_date, date)
                                        views.setTextViewTextSize(R.id.widget_text_first_date, TypedValue.COMPLEX_UNIT_DIP, dateTextSize)
                                        views.setTextColor(R.id.widget_text_first_date, colorDate)
                                        views.setTextViewText(R.id.widget_text_first_leftDays, leftDays.toString())
                                        views.setTextViewTextSize(R.id.widget_text_first_leftDays, TypedValue.COMPLEX_UNIT_DIP, leftDaysTextSize)
                                        views.setTextColor(R.id.widget_text_first_leftDays, colorLeftDays)
                                    }
                                    1 -> {
                                        views.setTextViewText(R.id.widget_text_second_title, name)
                                        views.setTextViewTextSize(R.id.widget_text_second_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize)
                                        views.setTextColor(R.id.widget_text_second_title, colorName)
                                        views.setTextViewText(R.id.widget_text_second_date, date)
                                        views.setTextViewTextSize(R.id.widget_text_second_date, TypedValue.COMPLEX_UNIT_DIP, dateTextSize)
                                        views.setTextColor(R.id.widget_text_second_date, colorDate)
                                        views.setTextViewText(R.id.widget_text_second_leftDays, leftDays.toString())
                                        views.setTextViewTextSize(R.id.widget_text_second_leftDays, TypedValue.COMPLEX_UNIT_DIP, leftDaysTextSize)
                                        views.setTextColor(R.id.widget_text_second_leftDays, colorLeftDays)
                                    }
                                    2 -> {
                                        views.setTextViewText(R.id.widget_text_third_title, name)
                                        views.setTextViewTextSize(R.id.widget_text_third_title, TypedValue.COMPLEX_UNIT_DIP, titleTextSize)
                                        views.setTextColor(R.id.widget_text_third_title, colorName)
                                        views.setTextViewText(R.id.widget_text_third_date, date)
                                        views.setTextViewTextSize(R.id.widget_text_third_date, TypedValue.COMPLEX_UNIT_DIP, dateTextSize)
                                        views.setTextColor(R.id.widget_text_third_date, colorDate)
                                        views.setTextViewText(R.id.widget_text_third_leftDays, leftDays.toString())
                                        views.setTextViewTextSize(R.id.widget_text_third_leftDays, TypedValue.COMPLEX_UNIT_DIP, leftDaysTextSize)
                                        views.setTextColor(R.id.widget_text_third_leftDays, colorLeftDays)
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // A failure while reading or setting one entry stops filling the rest.
                            // The remaining slots keep the layout's defaults, and the widget is
                            // still pushed below.
                            log("onUpdate .. e $e")
                            break
                        }
                    }
                    // Only widgets that needed a redraw are sent to the manager; widgets already
                    // current for today are left as they are.
                    appWidgetManager.updateAppWidget(widgetId, views)
                }

                // This runs for every id that was not skipped, so today's date is stored both
                // after drawing and when nothing changed.
                prefs.edit().putString(key, toDate).apply()
            }
        }
        log("onUpdate .. unusedWidgetKeys '$unusedWidgetKeys'")
        // Each leftover key gets its own edit. A widget removed since the last pass loses its
        // stored date here.
        unusedWidgetKeys.forEach { unusedWidgetKey ->
            prefs.edit().remove(unusedWidgetKey).apply()
        }
        // changeDate holds the result for the last id checked only. last_update_time is therefore
        // written just when that widget needed drawing, even if it was then skipped for size.
        if (changeDate) {
            prefs.edit().putString("last_update_time",toDate).apply()
        }
    }
}
