/*
 * Stores and loads anniversary app data in a SQLite database with four tables: alarm, anniversary,
 * repeat and widget. Call open() before any other method and close() when done. Until open() runs,
 * database is null: the updates and deletes then report nothing done, while the load methods fail
 * at cursor!! because that exception is not caught. Alarm, anniversary and widget rows keep a JSON
 * object as text in their data column, and the loads parse it back. Repeat rows become
 * AnniversaryDate objects. Each load catches SQLiteException, logs it through the silent Logger,
 * returns what it has gathered so far and closes its cursor in finally.
 */
package app.anniversary.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import anniversary.AnniversaryDate
import anniversary.CalendarDate
import anniversary.JsonAccessor
import org.json.JSONObject
import org.json.JSONTokener

class AnniversaryStore(private val context: Context) {
  /**
   * Set by open() and cleared by close(). Every access uses ?., so after close() the updates and
   * deletes count 0 rows instead of throwing.
   */
  private var database: SQLiteDatabase? = null

  fun close() {
    database?.close()
    database = null
  }

  fun deleteAlarm(id: Int): Boolean {
    val deleteCount = database?.delete("alarm", "id = ?", arrayOf(id.toString())) ?: 0
    Logger.log("deleteAlarm .. deleteCount ${deleteCount}")

    // Sets alarm_id to 0 on any anniversary that points at the deleted alarm, so no row keeps a
    // link to it, and bumps modified_at. The result ignores this count and reports only whether
    // the alarm row itself was deleted.
    val values = ContentValues()
    values.put("alarm_id", 0)
    values.put("modified_at", System.currentTimeMillis())
    val removeAlarmCount = database?.update("anniversary", values, "alarm_id = ?", arrayOf(id.toString())) ?: 0
    Logger.log("deleteAlarm .. removeAlarmCount ${removeAlarmCount}")

    return deleteCount > 0
  }

  fun deleteWidget(id: Int): Boolean {
    val deleteCount = database?.delete("widget", "widget_id = ?", arrayOf(id.toString())) ?: 0

    return deleteCount > 0
  }

  fun loadAlarm(id: Int): JSONObject? {
    var alarmJson: JSONObject? = null
    var cursor: Cursor? = null

    try {
      cursor = database?.query("alarm",
        arrayOf("id", "data", "alarm_at"),
        "id = ?", arrayOf(id.toString()), "", "", "")
      // With no matching row, moveToFirst() is false and the method returns null.
      if (cursor!!.moveToFirst()) {
        alarmJson = JSONTokener(cursor.getString(1)).nextValue() as JSONObject
        // The row's id and alarm_at columns are written after parsing, so they replace any id or
        // alarmAt keys stored inside the JSON text.
        alarmJson.put("id", cursor.getInt(0))
        alarmJson.put("alarmAt", cursor.getLong(2))
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return alarmJson
  }

  fun loadAlarms(): List<JSONObject> {
    val dataList: MutableList<JSONObject> = mutableListOf()
    var cursor: Cursor? = null

    try {
      // Only alarms due now or later, by the current time in milliseconds, are returned, ordered
      // by alarm_at with the soonest first.
      cursor = database?.query("alarm",
        arrayOf("id", "data", "alarm_at"),
        "alarm_at >= ?", arrayOf(System.currentTimeMillis().toString()), "", "", "alarm_at")
      if (cursor!!.moveToFirst()) {
        do {
          val alarmJson = JSONTokener(cursor.getString(1)).nextValue() as JSONObject
          alarmJson.put("id", cursor.getInt(0))
          alarmJson.put("alarmAt", cursor.getLong(2))
          dataList.add(alarmJson)
        } while (cursor.moveToNext())
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return dataList
  }

  fun loadAnniversaryData(id: Int): String {
    // Returned unparsed. "{}" stands when no row matches or SQLite fails, so the caller still gets
    // a JSON object text.
    var anniversaryData = "{}"
    var cursor: Cursor? = null

    try {
      cursor = database?.query("anniversary",
        arrayOf("id", "data"),
        "id = ?", arrayOf(id.toString()), "", "", "")
      if (cursor!!.moveToFirst()) {
        anniversaryData = cursor.getString(1)
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return anniversaryData
  }

  fun loadRepeatsForDate(id: Int, date: CalendarDate, count: Int): List<AnniversaryDate> {
    val repeatList: MutableList<AnniversaryDate> = mutableListOf()
    // Zero-padded year, month and day, so 2024-03-07 becomes "20240307". This matches the integer
    // form read back from the date column.
    val searchDate = String.format("%04d%02d%02d", date.year, date.month, date.day)
    var cursor: Cursor? = null

    try {
      cursor = database?.query("repeat",
        arrayOf("id", "date", "anniversary_id", "count"),
        "anniversary_id = ? and date >= ?", arrayOf(id.toString(), searchDate), "", "", "date, anniversary_id, count")
      if (cursor!!.moveToFirst()) {
        do {
          val anniversaryDate = AnniversaryDate()
          anniversaryDate.id = cursor.getInt(0)
          anniversaryDate.repeatDate = cursor.getInt(1)
          anniversaryDate.anniversaryId = cursor.getInt(2)
          anniversaryDate.repeatCount = cursor.getInt(3)
          repeatList.add(anniversaryDate)
        } while ((count <= 0 || repeatList.size < count) && cursor.moveToNext())
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return repeatList
  }

  fun loadLastRepeat(id: Int): List<AnniversaryDate> {
    val repeatList: MutableList<AnniversaryDate> = mutableListOf()
    var cursor: Cursor? = null

    try {
      // Sorted newest date first and only the first row is read, so the list holds the latest
      // repeat or is empty.
      cursor = database?.query("repeat",
        arrayOf("id", "date", "anniversary_id", "count"),
        "anniversary_id = ?", arrayOf(id.toString()), "", "", "date desc")
      if (cursor!!.moveToFirst()) {
        val anniversaryDate = AnniversaryDate()
        anniversaryDate.id = cursor.getInt(0)
        anniversaryDate.repeatDate = cursor.getInt(1)
        anniversaryDate.anniversaryId = cursor.getInt(2)
        anniversaryDate.repeatCount = cursor.getInt(3)
        repeatList.add(anniversaryDate)
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return repeatList
  }

  fun loadRepeatNext(id: Int, date: CalendarDate): AnniversaryDate? {
    val searchDate = String.format("%04d%02d%02d", date.year, date.month, date.day)
    Logger.log("loadRepeatNext .. searchDate '${searchDate}'")

    var repeat: AnniversaryDate? = null
    var cursor: Cursor? = null

    try {
      // Takes the first row on or after the date. A tie on date goes to the lowest count. Returns
      // null if there is none.
      cursor = database?.query("repeat",
        arrayOf("id", "date", "anniversary_id", "count"),
        "anniversary_id = ? AND date >= ?", arrayOf(id.toString(), searchDate), "", "", "date, count")
      if (cursor!!.moveToFirst()) {
        val anniversaryDate = AnniversaryDate()
        anniversaryDate.id = cursor.getInt(0)
        anniversaryDate.repeatDate = cursor.getInt(1)
        anniversaryDate.anniversaryId = cursor.getInt(2)
        anniversaryDate.repeatCount = cursor.getInt(3)
        repeat = anniversaryDate
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return repeat
  }

  fun loadRepeats(date: CalendarDate, count: Int): List<AnniversaryDate> {
    val repeatList: MutableList<AnniversaryDate> = mutableListOf()
    val searchDate = String.format("%04d%02d%02d", date.year, date.month, date.day)
    var cursor: Cursor? = null

    try {
      // With min(), SQLite takes the other columns of each group from its earliest row.
      cursor = database?.query("repeat",
        arrayOf("id", "min(date) AS date", "anniversary_id", "count"),
        "date >= ?", arrayOf(searchDate), "anniversary_id", "", "date, anniversary_id, count")
      if (cursor!!.moveToFirst()) {
        do {
          val anniversaryDate = AnniversaryDate()
          anniversaryDate.id = cursor.getInt(0)
          anniversaryDate.repeatDate = cursor.getInt(1)
          anniversaryDate.anniversaryId = cursor.getInt(2)
          anniversaryDate.repeatCount = cursor.getInt(3)
          repeatList.add(anniversaryDate)
        } while ((count <= 0 || repeatList.size < count) && cursor.moveToNext())
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return repeatList
  }

  fun loadWidgetIds(type: Int): ArrayList<Int> {
    val widgetList = ArrayList<Int>()
    var cursor: Cursor? = null

    try {
      cursor = database?.query("widget",
        arrayOf("id", "widget_id"),
        "widget_type = ?", arrayOf(type.toString()), "", "", "")
      if (cursor!!.moveToFirst()) {
        do {
          // Collects the widget_id column (index 1), not the table's own id.
          widgetList.add(cursor.getInt(1))
        } while (cursor.moveToNext())
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return widgetList
  }

  fun loadWidgetSetting(type: Int, widgetId: Int): JSONObject {
    var settingJson = JSONObject()
    var cursor: Cursor? = null

    try {
      cursor = database?.query("widget",
        arrayOf("id", "widget_id", "data", "created_at", "modified_at"),
        "widget_id = ?", arrayOf(widgetId.toString()), "", "", "")
      // Returns the stored setting as is. The finally block still closes this cursor.
      if (cursor!!.moveToFirst()) {
        return JSONTokener(cursor.getString(2)).nextValue() as JSONObject
      }
      // Closed here because the variable is about to be reassigned, and finally closes only the
      // second cursor.
      cursor.close()

      // No setting for this widget yet: copy the most recent one of the same type
      cursor = database?.query("widget",
        arrayOf("id", "widget_id", "data", "created_at", "modified_at"),
        "widget_type = ?", arrayOf(type.toString()), "", "", "modified_at desc, created_at desc")
      // If no widget of this type exists, nothing is inserted and the empty settingJson is
      // returned.
      if (cursor!!.moveToFirst()) {
        val dataJson = JSONTokener(cursor.getString(2)).nextValue() as JSONObject
        val dataJsonAccessor = JsonAccessor(dataJson)
        // Only the colour and font-size keys are copied, along with this widget's own id and type.
        // Any other keys in the source setting are left out.
        settingJson.put("widgetId", widgetId)
        settingJson.put("type", type)
        settingJson.put("colorBackground", dataJsonAccessor.getInt("colorBackground"))
        settingJson.put("colorName", dataJsonAccessor.getInt("colorName"))
        settingJson.put("colorDate", dataJsonAccessor.getInt("colorDate"))
        settingJson.put("colorLeftDays", dataJsonAccessor.getInt("colorLeftDays"))
        settingJson.put("fontSizeName", dataJsonAccessor.getInt("fontSizeName"))
        settingJson.put("fontSizeDate", dataJsonAccessor.getInt("fontSizeDate"))
        settingJson.put("fontSizeLeftDays", dataJsonAccessor.getInt("fontSizeLeftDays"))

        Logger.log("loadWidgetSetting .. settingJson '${dataJsonAccessor}'")

        val values = ContentValues()
        values.put("widget_id", settingJson.getInt("widgetId"))
        values.put("widget_type", settingJson.getInt("type"))
        values.put("data", settingJson.toString())
        // Saving the copy makes the next call for this widgetId return it from the first query.
        // The insert result is not checked.
        database?.insert("widget", null, values)
      }
    }
    catch (e: SQLiteException) {
      Logger.log(e.toString())
    }
    finally {
      cursor?.close()
    }

    return settingJson
  }

  /**
   * Returns this, so AnniversaryStore(context).open() can be chained.
   */
  fun open(): AnniversaryStore {
    val helper = DatabaseHelper(context, "anniversary.db", 5)
    database = helper.writableDatabase
    return this
  }

  /**
   * Replaces the whole data text, alarm_at and modified_at of an existing row. If no row has this
   * id, nothing is inserted and the method returns false.
   */
  fun updateAlarm(id: Int, alarmAt: Long, alarm: JSONObject): Boolean {
    val values = ContentValues()
    values.put("data", alarm.toString())
    values.put("alarm_at", alarmAt)
    values.put("modified_at", System.currentTimeMillis())
    val updateCount = database?.update("alarm", values, "id = ?", arrayOf(id.toString())) ?: 0
    Logger.log("updateAlarm .. updateCount ${updateCount}")
    return updateCount > 0
  }

  /**
   * A named companion, so the Logger.log calls above resolve to this object.
   */
  companion object Logger {
    // Logging is disabled; messages are discarded.
    fun log(message: String) {
    }
  }
}
