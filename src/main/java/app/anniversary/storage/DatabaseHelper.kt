package app.anniversary.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The tables that AnniversaryStore reads and writes; the Dart side writes the same file. data is JSON
 * text, and repeat.date an integer yyyyMMdd.
 */
class DatabaseHelper(context: Context, name: String, version: Int) :
  SQLiteOpenHelper(context, name, null, version) {

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE alarm (id INTEGER PRIMARY KEY, data TEXT, alarm_at INTEGER, modified_at INTEGER)")
    db.execSQL("CREATE TABLE anniversary (id INTEGER PRIMARY KEY, data TEXT, alarm_id INTEGER, modified_at INTEGER)")
    db.execSQL("CREATE TABLE repeat (id INTEGER PRIMARY KEY, date INTEGER, anniversary_id INTEGER, count INTEGER)")
    db.execSQL("CREATE TABLE widget (id INTEGER PRIMARY KEY, widget_id INTEGER, widget_type INTEGER, data TEXT, created_at INTEGER, modified_at INTEGER)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
  }
}
