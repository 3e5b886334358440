/*
 * Represents one dated occurrence of an anniversary, with the date packed into a single yyyyMMdd
 * integer. The year, month and day getters unpack it by division and remainder. Those parts feed
 * the formatted string, the weekday number and its name, and an ordinal day count whose
 * differences give the number of days between two dates.
 */
package anniversary

import android.content.Context
import android.os.Build
import com.dalneto.anniversary_manager.R
import java.time.LocalDate
import java.util.Calendar

class AnniversaryDate {
    var id: Int = 0
    var anniversaryId: Int = 0
    // Encoded as yyyyMMdd.
    var repeatDate: Int = 0
    var repeatCount: Int = 0

    /**
     * For repeatDate 20240315, year is 20240315 / 10000 = 2024, month is 315 / 100 = 3, and day is
     * 15.
     */
    val year: Int get() = repeatDate / 10000
    val month: Int get() = repeatDate % 10000 / 100
    val day: Int get() = repeatDate % 100

    fun formatDate(): String {
        return "%4d-%02d-%02d".format(year, month, day)
    }

    fun dayOfWeek(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return LocalDate.of(year, month, day).dayOfWeek.value
        } else {
            val cal = Calendar.getInstance()
            cal.set(year, month - 1, day)
            return cal.get(Calendar.DAY_OF_WEEK)
        }
    }

    fun getWeekdayName(context: Context): String {
        val resources = context.getResources()

        // The array is picked by the same API check as in dayOfWeek, and dayOfWeek's result is
        // used directly as the index.
        return resources.getStringArray(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            R.array.weekday_monday else R.array.weekday_sunday)[dayOfWeek()]
    }

    companion object {
        // Ordinal day count with 0001-01-01 as day 1.
        fun dayNumber(year: Int, month: Int, day: Int): Int {
            // Counts the days in all full years before this one, including Gregorian leap days,
            // and DAY_OF_YEAR then adds the day within the year. For 2024-03-01, y = 2023, so
            // 738395 + 505 - 20 + 5 = 738885, and adding day 61 gives 738946.
            val y = year - 1
            val number =  365 * y + (y / 4) - (y / 100) + (y / 400)
            val cal = Calendar.getInstance()
            cal.set(year, month - 1, day)
            return number + cal.get(Calendar.DAY_OF_YEAR)
        }

        fun dayNumberOf(date: AnniversaryDate): Int {
            return dayNumber(date.year, date.month, date.day)
        }
    }

    override fun toString(): String {
        return "id '$id', anniversaryId '$anniversaryId', repeatDate '$repeatDate', repeatCount '$repeatCount'"
    }
}
