/*
 * A mutable local date-time kept as separate fields (with a 1-based month) next to epoch
 * milliseconds in the default time zone. set and add compute timeMillis through
 * java.util.Calendar; add also writes the normalized fields back, while set keeps its arguments as
 * given. The factories fill the fields from an instant, from the current clock or from a
 * yyyy-MM-dd string. On API 26+, now stores the weekday in ISO numbering, and otherwise in
 * Calendar numbering; dayOfWeek recomputes it from the fields.
 */
package anniversary

import android.os.Build
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Calendar
import java.util.TimeZone

class CalendarDate {
    var year = 0
    var month = 0
    var day = 0
    var hour = 0
    var minute = 0
    var second = 0
    var millisecond = 0
    var timeMillis = 0L
    /**
     * Written by set, add, fromMillis and now, but not by parse, and dayOfWeek does not read it.
     */
    private var weekday = 0

    fun set(year: Int = 0, month: Int = 0, day: Int = 0, hour: Int = 0,
        minute: Int = 0, second: Int = 0, millisecond: Int = 0): CalendarDate {
        this.year = year
        this.month = month
        this.day = day
        this.hour = hour
        this.minute = minute
        this.second = second
        this.millisecond = millisecond

        // getInstance starts from the current time, so every field, milliseconds included, must be
        // set for timeMillis to depend only on the arguments. Calendar is lenient, so set(2024, 2,
        // 30) yields the millis of 2024-03-01 while the fields keep month 2 and day 30.
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, day, hour, minute, second)
        cal.set(Calendar.MILLISECOND, millisecond)
        timeMillis = cal.timeInMillis
        weekday = cal.get(Calendar.DAY_OF_WEEK)
        return this
    }

    fun add(field: Int, value: Int): CalendarDate {
        // Rebuilds a Calendar from the fields, applies the Calendar field constant and reads every
        // field back, so overflow is normalized. For example, 2024-01-31 plus one MONTH gives
        // 2024-02-29, because Calendar clamps the day.
        val cal = Calendar.getInstance()
        cal.set(year, month - 1, day, hour, minute, second)
        cal.set(Calendar.MILLISECOND, millisecond)
        cal.add(field, value)

        year = cal.get(Calendar.YEAR)
        month = cal.get(Calendar.MONTH) + 1
        day = cal.get(Calendar.DAY_OF_MONTH)
        hour = cal.get(Calendar.HOUR_OF_DAY)
        minute = cal.get(Calendar.MINUTE)
        second = cal.get(Calendar.SECOND)
        millisecond = cal.get(Calendar.MILLISECOND)
        timeMillis = cal.timeInMillis
        weekday = cal.get(Calendar.DAY_OF_WEEK)
        return this
    }

    // ISO numbering (Monday = 1) on API 26+, Calendar numbering (Sunday = 1) below.
    fun dayOfWeek(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return LocalDate.of(year, month, day).dayOfWeek.value
        } else {
            val cal = Calendar.getInstance(TimeZone.getDefault())
            // Zeroing the time first clears the milliseconds, which set(year, month, day, hour,
            // minute, second) leaves untouched.
            cal.setTimeInMillis(0L)
            cal.set(year, month - 1, day, 0, 0, 0)
            return cal.get(Calendar.DAY_OF_WEEK)
        }
    }

    fun setDayOfWeek(dayOfWeek: Int) {
        this.weekday = dayOfWeek
    }

    override fun toString(): String {
        return "%04d-%02d-%02d %02d:%02d:%02d.%03d".format(year, month, day, hour, minute,
            second, millisecond)
    }

    companion object {
        /**
         * Splits an instant into the local fields of the default time zone.
         */
        fun fromMillis(millis: Long): CalendarDate {
            val date = CalendarDate()
            val cal = Calendar.getInstance(TimeZone.getDefault())
            cal.timeInMillis = millis
            date.year = cal.get(Calendar.YEAR)
            date.month = cal.get(Calendar.MONTH) + 1
            date.day = cal.get(Calendar.DAY_OF_MONTH)
            date.hour = cal.get(Calendar.HOUR_OF_DAY)
            date.minute = cal.get(Calendar.MINUTE)
            date.second = cal.get(Calendar.SECOND)
            date.millisecond = cal.get(Calendar.MILLISECOND)
            date.timeMillis = cal.timeInMillis
            date.setDayOfWeek(cal.get(Calendar.DAY_OF_WEEK))
            return date
        }

        fun now(): CalendarDate {
            val date = CalendarDate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val localDateTime = LocalDateTime.now(ZoneId.systemDefault())
                date.year = localDateTime.year
                date.month = localDateTime.monthValue
                date.day = localDateTime.dayOfMonth
                date.hour = localDateTime.hour
                date.minute = localDateTime.minute
                date.second = localDateTime.second
                date.timeMillis = localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                // The millisecond is taken from the epoch millis; for any instant after 1970 the
                // remainder lies in 0..999.
                date.millisecond = (date.timeMillis % 1000).toInt()
                date.setDayOfWeek(localDateTime.dayOfWeek.value)
            } else {
                val cal = Calendar.getInstance(TimeZone.getDefault())
                date.year = cal.get(Calendar.YEAR)
                date.month = cal.get(Calendar.MONTH) + 1
                date.day = cal.get(Calendar.DAY_OF_MONTH)
                date.hour = cal.get(Calendar.HOUR_OF_DAY)
                date.minute = cal.get(Calendar.MINUTE)
                date.second = cal.get(Calendar.SECOND)
                date.millisecond = cal.get(Calendar.MILLISECOND)
                date.timeMillis = cal.timeInMillis
                date.setDayOfWeek(cal.get(Calendar.DAY_OF_WEEK))
            }
            return date
        }

        fun parse(date: String): CalendarDate {
            val aDate = CalendarDate()
            // Takes the first three '-'-separated parts as year, month and day. Extra parts are
            // ignored, missing parts stay 0, and a non-numeric part throws NumberFormatException.
            date.split('-').forEachIndexed { index, s ->
                when (index) {
                    0 -> aDate.year = s.toInt()
                    1 -> aDate.month = s.toInt()
                    2 -> aDate.day = s.toInt()
                    else -> {}
                }
            }
            // timeMillis is local midnight of the parsed date, and the hour and weekday fields
            // stay 0. A missing day rolls back leniently, so "2024-03" gives the millis of
            // 2024-02-29.
            val cal = Calendar.getInstance(TimeZone.getDefault())
            cal.setTimeInMillis(0L)
            cal.set(aDate.year, aDate.month - 1, aDate.day, 0, 0, 0)
            aDate.timeMillis = cal.timeInMillis
            return aDate
        }
    }
}
