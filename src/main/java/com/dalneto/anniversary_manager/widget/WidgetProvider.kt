/*
 * Provides the shared base for the app's widget providers: the widget type enum, one-minute
 * alarms, preference cleanup, and companion helpers that read the anniversary store and draw
 * widget backgrounds. Each store helper opens its own AnniversaryStore and closes it at the end.
 * Repeat rows are turned into JSONObjects with name, repeatCount, a formatted date and leftDays
 * for the widgets to render. Alarm handles sit in companion fields, so registerAlarm must have run
 * in the same process before removePreviousAlarm can cancel anything. updateWidgetAll and
 * checkWidgetSetting reach concrete providers by class names appended to the package name.
 */
package com.dalneto.anniversary_manager.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import com.dalneto.anniversary_manager.R
import org.json.JSONObject
import org.json.JSONTokener
import anniversary.AnniversaryDate
import anniversary.CalendarDate
import anniversary.JsonAccessor
import app.anniversary.storage.AnniversaryStore

open class WidgetProvider : AppWidgetProvider() {
    /**
     * Ordinals travel in deep-link URIs, intent extras and store queries, so the entry order is
     * part of that data: D_DAY_1X1 is 0 and CUSTOM_2X2 is 3.
     */
    enum class WidgetType {
        D_DAY_1X1, D_DAY_2X1, CUSTOM_2X1, CUSTOM_2X2
    }

    /**
     * For each id in the comma list under ids_<tag>, blanks <tag>_<id>_update. For tag dday with
     * ids "3,7", it clears dday_3_update and dday_7_update. An empty list does nothing, and an
     * exception stops the loop silently, so later keys are left as they were.
     */
    fun clearUpdateTime(context: Context, widgetTag: String) {
        log("clearUpdateTime .. widgetTag '$widgetTag'")
        try {
            val ids = (getPrefs(context).getString("ids_${widgetTag}", "") ?: "")
            if (ids.isNotEmpty()) {
                for (appWidgetId in ids.split(",")) {
                    getPrefs(context).edit().putString("${widgetTag}_${appWidgetId}_update", "")
                        .apply()
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Schedules one RTC broadcast 60 000 ms from now and files its PendingIntent under callTag.
     * Request code 0 is shared, so intents that compare equal get the same PendingIntent back.
     */
    fun registerAlarm(context: Context, intent: Intent, callTag: String) {
        log("registerAlarm .. call '${callTag}', alarmSender.size '${alarmSenders.size}'")
        val triggerTime = System.currentTimeMillis() + 60 * 1000 // 1 min
        val alarmSender = PendingIntent.getBroadcast(
            context,
            0, intent,
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                PendingIntent.FLAG_IMMUTABLE
            else 0
        )
        // A second call with the same tag replaces the stored handle, so only the newest alarm for
        // a tag can still be cancelled here.
        alarmSenders[callTag] = alarmSender
        alarmManager = (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        alarmManager!!.set(AlarmManager.RTC, triggerTime, alarmSender)
    }

    /**
     * Does nothing unless registerAlarm stored both the manager and a handle for this tag in this
     * process. The map entry remains after cancelling.
     */
    fun removePreviousAlarm(callTag: String) {
        log("removePreviousAlarm .. call '${callTag}', alarmSender.size '${alarmSenders.size}'")
        if (alarmManager != null && alarmSenders[callTag] != null) {
            alarmSenders[callTag]!!.cancel()
            alarmManager!!.cancel(alarmSenders[callTag]!!)
        }
    }

    companion object {
        /**
         * Kept in the companion because a provider instance lasts for one broadcast, while an
         * alarm set in one broadcast is cancelled in a later one.
         */
        private var alarmManager: AlarmManager? = null

        private val alarmSenders: MutableMap<String, PendingIntent> = mutableMapOf()

        private fun deleteWidgetSetting(context: Context, widgetId: Int): Boolean {
            val storage = AnniversaryStore(context)
            storage.open()
            val result = storage.deleteWidget(widgetId)
            storage.close()
            log("deleteWidgetSetting .. result '$result'")
            return result
        }

        private fun loadWidgetIds(context: Context, widgetType: Int): ArrayList<Int> {
            val storage = AnniversaryStore(context)
            storage.open()
            val result = storage.loadWidgetIds(widgetType)
            storage.close()
            log("loadWidgetIds .. result '$result'")
            return result
        }

        /**
         * className is relative to the package: widget.AppWidgetCustom2x2Provider becomes
         * <package>.widget.AppWidgetCustom2x2Provider, and Class.forName throws if no such class
         * exists. The broadcast carries every id the host now has for that component, so every
         * instance is asked to redraw.
         */
        private fun sendUpdateBroadcast(context: Context, className: String) {
            val componentClass = Class.forName("${context.packageName}.${className}")
            val intent = Intent(context, componentClass)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val appWidgetManager = AppWidgetManager.getInstance(context.applicationContext)
            val componentName = ComponentName(context, componentClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                componentName
            )
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds)
            context.sendBroadcast(intent)
        }

        /**
         * Removes stored settings for widgets the host no longer has. For example, host ids 4 and
         * 9 with stored ids 4 and 5 delete only 5. Stored ids are read by widgetType.ordinal, so
         * className must name the provider of that same type.
         */
        fun checkWidgetSetting(
            context: Context,
            widgetType: WidgetProvider.WidgetType,
            className: String
        ) {
            // 위젯 설정 삭제
            var widgetIds = ""
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(
                context.packageName, context.packageName + "." + className
            )
            val appWidgetIds = appWidgetManager.getAppWidgetIds(
                componentName
            )
            // This joined string only feeds log, which discards it.
            for (n in appWidgetIds) {
                widgetIds += (if (widgetIds.isNotEmpty()) "," else "") + "$n"
            }
            log("checkWidgetSetting .. widgetIds '$widgetIds'")
            // DB 에서 widgetId 조회
            val dbIds = loadWidgetIds(context, widgetType.ordinal)
            for (n in dbIds) {
                if (!appWidgetIds.contains(n)) {
                    val result = deleteWidgetSetting(context, n)
                    log("checkWidgetSetting .. delete widgetId '$n' deleted ${result}")
                }
            }
        }

        /**
         * Builds the tap action that opens the setting link. Every call uses request code 0, but
         * the data URI holds the type and id, so each widget gets its own PendingIntent.
         * FLAG_UPDATE_CURRENT refreshes a PendingIntent whose URI already matches.
         */
        fun buildSettingPendingIntent(
            context: Context,
            widgetType: WidgetProvider.WidgetType,
            widgetId: Int
        ): PendingIntent {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(
                "anniversary://call?{\"mode\": \"setting\", \"type\": ${widgetType.ordinal}, \"id\": ${widgetId}}"
            )
            return PendingIntent.getActivity(
                context,
                0, intent,
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                else PendingIntent.FLAG_UPDATE_CURRENT
            )
        }

        /**
         * All widget preferences, including the ids_ and _update keys used by clearUpdateTime,
         * live in one private file named app_widget.
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(
                "app_widget",
                Context.MODE_PRIVATE
            )
        }

        /**
         * Reads the size the host reported in the widget's option bundle, min or max by isMin, and
         * returns 0 when the key is absent. getWidgetWidth follows the same rule.
         */
        fun getWidgetHeight(
            appWidgetManager: AppWidgetManager,
            widgetId: Int,
            isMin: Boolean
        ): Int {
            return appWidgetManager.getAppWidgetOptions(widgetId).getInt(
                if (isMin) AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
                else AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0
            )
        }

        fun getWidgetWidth(
            appWidgetManager: AppWidgetManager,
            widgetId: Int,
            isMin: Boolean
        ): Int {
            return appWidgetManager.getAppWidgetOptions(widgetId).getInt(
                if (isMin) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH
                else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0
            )
        }

        /**
         * Starts from a fallback entry for today with a fixed name, repeatCount 0 and leftDays 0.
         * It then uses the repeats on today (one asked for) or, if there are none, the store's
         * last repeat. Because result is reassigned per item, the last repeat that parses wins,
         * and a parse failure keeps the earlier entry.
         */
        fun loadRepeatDate(context: Context, anniversaryId: Int): JSONObject {
            val nowDate = CalendarDate.now()
            var result = JSONObject()
            result.put("name", "오늘")
            result.put("repeatCount", 0)
            result.put(
                "date",
                String.format(
                    context.getString(R.string.widget_custom_date),
                    nowDate.month,
                    nowDate.day,
                    context.resources.getStringArray(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) R.array.weekday_monday else R.array.weekday_sunday)[nowDate.dayOfWeek()]
                )
            )
            result.put("leftDays", 0)
            val storage = AnniversaryStore(context)
            storage.open()
            val repeatedDates = storage.loadRepeatsForDate(anniversaryId, nowDate, 1).run {
                if (this.isEmpty()) storage.loadLastRepeat(anniversaryId) else this
            }
            for (repeatedDate in repeatedDates) {
                val json = storage.loadAnniversaryData(anniversaryId)
                try {
                    val jsonData = JSONTokener(json).nextValue() as JSONObject
                    val name = if (jsonData.has("name")) jsonData.getString("name") else "-"
                    val dateOfRepeat = String.format(
                        context.getString(R.string.widget_custom_date),
                        repeatedDate.month,
                        repeatedDate.day,
                        context.resources.getStringArray(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) R.array.weekday_monday else R.array.weekday_sunday)[repeatedDate.dayOfWeek()]
                    )
                    result = JSONObject()
                    result.put("name", name)
                    result.put("repeatCount", repeatedDate.repeatCount)
                    result.put("date", dateOfRepeat)
                    // leftDays is today's day number minus the repeat's, so a repeat on day 103
                    // seen on day 100 gives -3, and one on day 97 gives 3.
                    result.put(
                        "leftDays",
                        AnniversaryDate.dayNumber(
                            nowDate.year,
                            nowDate.month,
                            nowDate.day
                        ) -
                                AnniversaryDate.dayNumberOf(repeatedDate)
                    )
                } catch (e: Exception) {
                    log(e.toString())
                }
            }
            storage.close()
            log("loadRepeatDates .. result '$result'")
            return result
        }

        /**
         * Builds one entry per repeat the store returns for today and maxCount, each named from
         * its own anniversary. Entries whose data fails to parse are skipped, so the list can be
         * shorter than the store's result.
         */
        fun loadRepeatDateList(context: Context, maxCount: Int): List<JSONObject> {
            val result = arrayListOf<JSONObject>()
            val nowDate = CalendarDate.now()
            val storage = AnniversaryStore(context)
            storage.open()
            val repeatedDates = storage.loadRepeats(nowDate, maxCount)
            for (repeatedDate in repeatedDates) {
                val json = storage.loadAnniversaryData(repeatedDate.anniversaryId)
                try {
                    val jsonData = JSONTokener(json).nextValue() as JSONObject
                    val name = if (jsonData.has("name")) jsonData.getString("name") else "-"
                    val dateOfRepeat = String.format(
                        context.getString(R.string.widget_custom_date),
                        repeatedDate.month,
                        repeatedDate.day,
                        context.resources.getStringArray(if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) R.array.weekday_monday else R.array.weekday_sunday)[repeatedDate.dayOfWeek()]
                    )
                    val item = JSONObject()
                    item.put("name", name)
                    item.put("repeatCount", repeatedDate.repeatCount)
                    item.put("date", dateOfRepeat)
                    item.put(
                        "leftDays",
                        AnniversaryDate.dayNumber(
                            nowDate.year,
                            nowDate.month,
                            nowDate.day
                        ) -
                                AnniversaryDate.dayNumberOf(repeatedDate)
                    )
                    result.add(item)
                } catch (e: Exception) {
                    log(e.toString())
                }
            }
            storage.close()
            log("loadRepeatDates .. result.size '${result.size}'")
            return result
        }

        /**
         * Wraps the raw stored setting for this type and id in a JsonAccessor.
         */
        fun loadWidgetSetting(context: Context, widgetType: Int, widgetId: Int): JsonAccessor {
            val storage = AnniversaryStore(context)
            storage.open()
            val result = storage.loadWidgetSetting(widgetType, widgetId)
            storage.close()
            log("loadWidgetSetting .. result '$result'")
            return JsonAccessor(result)
        }

        // Logging is disabled
        fun log(message: String) {
        }

        /**
         * Fills a width-by-height ARGB_8888 bitmap with a rectangle whose corners have a 10-pixel
         * radius. The color is applied only for Int or Long, and a Long keeps its low 32 bits, so
         * 0xFF336699L paints ARGB 0xFF336699. Any other Number leaves the paint's default color.
         */
        fun createRoundBitmap(width: Int, height: Int, bgColor: Number): Bitmap {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val bitmapRect = RectF(
                0f, 0f,
                width.toFloat(), height.toFloat()
            )
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            if (bgColor is Int || bgColor is Long) {
                paint.color = bgColor.toInt()
            }
            canvas.drawRoundRect(bitmapRect, 10f, 10f, paint)
            canvas.drawBitmap(
                bitmap,
                0f,
                0f,
                Paint()
            )
            return bitmap
        }

        /**
         * Minutes are floored to a multiple of ten, so 14:37 prints as 14:30 and 14:40 stays
         * 14:40.
         */
        fun formatNow(): String {
            val nowDate = CalendarDate.now()
            return String.format(
                "%04d.%02d.%02d %02d:%02d",
                nowDate.year, nowDate.month, nowDate.day,
                nowDate.hour, nowDate.minute / 10 * 10
            )
        }

        /**
         * Asks the three provider classes named here to redraw by sending each one its update
         * broadcast.
         */
        fun updateWidgetAll(context: Context) {
            log("updateWidgetAll .. ")
            sendUpdateBroadcast(context, "widget.AppWidgetDDay2x1Provider")
            sendUpdateBroadcast(context, "widget.AppWidgetCustom2x1Provider")
            sendUpdateBroadcast(context, "widget.AppWidgetCustom2x2Provider")
        }
    }
}
