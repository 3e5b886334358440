/*
 * Tests launch MainActivity and talk to it through its engine's binary messenger. They seed and
 * read anniversary.db at version 5 through DatabaseHelper and build alarm JSON in the shape the
 * alarm rows hold. insert and query each open and close their own database connection, so rows
 * written before a launch are already in the file when the code under test reads it.
 */
package com.dalneto.anniversary_manager

import android.app.Application
import android.content.ContentValues
import android.os.Looper
import app.anniversary.storage.DatabaseHelper
import io.flutter.plugin.common.BinaryMessenger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

/** What the tests share: the app as Android starts it, the Dart side's rows, the main looper. */
object TestSupport {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun launch(): Pair<MainActivity, BinaryMessenger> {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        return activity to activity.flutterEngine.dartExecutor.binaryMessenger
    }

    /** A date as the repeat table stores it. */
    fun yyyyMMdd(date: LocalDate) = date.year * 10000 + date.monthValue * 100 + date.dayOfMonth

    /**
     * Runs the tasks queued on the main looper, so posted work and delivered broadcasts finish
     * before a test asserts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun insert(table: String, vararg values: Pair<String, Any>): Long {
        val row = ContentValues()
        for ((key, value) in values) {
            // Ints and Longs stay integers; anything else, such as a JSONObject for a data column,
            // is stored as its toString text.
            when (value) {
                is Int -> row.put(key, value)
                is Long -> row.put(key, value)
                else -> row.put(key, value.toString())
            }
        }
        // The insert returns the new rowid, or -1 when SQLite rejects the row.
        DatabaseHelper(app, "anniversary.db", 5).writableDatabase.use { return it.insert(table, null, row) }
    }

    /**
     * Every column comes back through getString, so integers arrive as text and SQL NULL as null;
     * for example, an alarm_at of 0 reads as "0".
     */
    fun query(sql: String): List<List<String?>> =
        DatabaseHelper(app, "anniversary.db", 5).readableDatabase.use { db ->
            db.rawQuery(sql, null).use { c ->
                generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
            }
        }

    /** An alarm row as the Dart side writes it. */
    fun alarmJson(code: Int, minute: Int, continuous: Boolean, anniversaryId: Int, date: String,
                  name: String = "Wedding", title: String = "Title", body: String = "Body",
                  soundPath: String = "", vibrator: Int = 0): JSONObject = JSONObject()
        .put("alarmCode", code).put("alarmMinute", minute).put("alarmContinuous", continuous)
        .put("alarmSoundPath", soundPath).put("alarmVibrator", vibrator)
        .put("content", JSONObject().put("title", title).put("body", body))
        .put("anniversary", JSONObject().put("id", anniversaryId).put("date", date).put("name", name))
}
