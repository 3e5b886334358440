/*
 * Renders the widget providers under Robolectric from database rows inserted through TestSupport,
 * and reads back the views the shadow AppWidgetManager holds for each id. The helpers work as a
 * sequence: anniversary and setting insert data, place binds an id and optionally reports a size,
 * and send hands one provider its update or lifecycle broadcast. text reads the drawn result.
 * Other tests cover the preference stamps that limit redraws, cleanup on deletion, refreshes after
 * system broadcasts, day counting and weekday names.
 */
package com.dalneto.anniversary_manager.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Build
import android.os.Looper
import android.view.View
import android.widget.TextView
import anniversary.AnniversaryDate
import com.dalneto.anniversary_manager.R
import com.dalneto.anniversary_manager.TestSupport
import com.dalneto.anniversary_manager.TestSupport.app
import com.dalneto.anniversary_manager.TestSupport.insert
import com.dalneto.anniversary_manager.TestSupport.query
import com.dalneto.anniversary_manager.TestSupport.yyyyMMdd
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.LocalDate
import java.time.temporal.ChronoUnit

@RunWith(RobolectricTestRunner::class)
class WidgetProviderTest {
    /**
     * A getter, so every use fetches the manager for the current app.
     */
    private val manager get() = AppWidgetManager.getInstance(app)
    /**
     * Fixed once per test; dates are built relative to it, so results do not depend on the
     * calendar day.
     */
    private val today = LocalDate.now()
    /**
     * Placed ids start at 100, above the fixed ids 1, 2, 98 and 99 that the settings use directly.
     */
    private var nextId = 100


    /**
     * Inserts two repeats: the given date with count, and one year earlier with count - 1. For
     * today+3 and count 2, the widget should show the upcoming one as "Wedding(2)".
     */
    private fun anniversary(id: Int, name: String, date: LocalDate, count: Int) {
        insert("anniversary", "id" to id, "data" to JSONObject().put("name", name), "alarm_id" to 0, "modified_at" to 0L)
        insert("repeat", "date" to yyyyMMdd(date.minusYears(1)), "anniversary_id" to id, "count" to count - 1)
        insert("repeat", "date" to yyyyMMdd(date), "anniversary_id" to id, "count" to count)
    }

    /**
     * Each pair becomes a JSON key; modifiedAt decides which of several settings of one type
     * counts as newest.
     */
    private fun setting(widgetId: Int, type: Int, modifiedAt: Long, vararg values: Pair<String, Int>) {
        val data = JSONObject()
        for ((key, value) in values) data.put(key, value)
        insert("widget", "widget_id" to widgetId, "widget_type" to type, "data" to data, "created_at" to 0L, "modified_at" to modifiedAt)
    }

    /** The launcher places a widget and, with sized = true, reports its size. */
    private fun place(provider: Class<out AppWidgetProvider>, sized: Boolean = true): Int {
        // The first call yields 100, the next 101.
        val id = nextId++
        shadowOf(manager).bindAppWidgetId(id, ComponentName(app, provider))
        if (sized) resize(id)
        return id
    }

    /**
     * Width and height, minimum and maximum, are all 120, which is enough for the providers to
     * draw.
     */
    private fun resize(id: Int) = manager.updateAppWidgetOptions(id, Bundle().apply {
        for (key in listOf(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH,
            AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)) putInt(key, 120)
    })

    /** The launcher's broadcast, handed to the provider itself: Robolectric would give it to every provider. */
    private fun send(provider: Class<out AppWidgetProvider>, action: String = AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
        // All ids bound to this provider are sent; EXTRA_APPWIDGET_ID takes the first of them, or
        // 0 when none is placed.
        val ids = manager.getAppWidgetIds(ComponentName(app, provider))
        provider.getDeclaredConstructor().newInstance().onReceive(app, Intent(action).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids.firstOrNull() ?: 0))
    }

    /**
     * Null when nothing has been drawn for the widget or the view is missing.
     */
    private fun text(widgetId: Int, id: Int) = shadowOf(manager).getViewFor(widgetId)?.findViewById<TextView>(id)?.text?.toString()

    /**
     * The weekday array is indexed by DayOfWeek.value, from 1 for Monday to 7 for Sunday.
     */
    private fun dateText(date: LocalDate) = app.getString(R.string.widget_custom_date, date.monthValue, date.dayOfMonth,
        app.resources.getStringArray(R.array.weekday_monday)[date.dayOfWeek.value])

    @Test
    fun dDayWidgetDrawsTheNextRepeatWithTheNewestSettingOfItsType() {
        // Repeats two years ahead with count 99 for both ids make sure the nearest upcoming repeat
        // is chosen, not the later or larger one.
        for (id in 7..8) insert("repeat", "date" to yyyyMMdd(today.plusYears(2)), "anniversary_id" to id, "count" to 99)
        anniversary(7, "Wedding", today.plusDays(3), 2)
        anniversary(8, "Birthday", today.plusDays(5), 30)
        // Neither setting names a target. The one with modified_at 2 wins, giving colour
        // 0xFF445566 and fontSizeName 2, which shows as a 16 px title.
        setting(1, WidgetProvider.WidgetType.D_DAY_2X1.ordinal, 1L, "colorName" to 0xFF112233.toInt())
        setting(2, WidgetProvider.WidgetType.D_DAY_2X1.ordinal, 2L, "colorName" to 0xFF445566.toInt(), "fontSizeName" to 2)
        // A widget with no reported size gets no view on this update; after resize it is drawn
        // from the same data.
        val unsized = place(AppWidgetDDay2x1Provider::class.java, sized = false)
        val sized = place(AppWidgetDDay2x1Provider::class.java)
        send(AppWidgetDDay2x1Provider::class.java)
        assertNull(text(unsized, R.id.widget_text_title))
        assertEquals("Wedding(2)", text(sized, R.id.widget_text_title))

        resize(unsized)
        send(AppWidgetDDay2x1Provider::class.java)
        val title = shadowOf(manager).getViewFor(unsized).findViewById<TextView>(R.id.widget_text_title)
        assertEquals("Wedding(2)", title.text.toString())
        assertEquals(0xFF445566.toInt(), title.currentTextColor)
        assertEquals(16f, title.textSize)
        assertEquals(dateText(today.plusDays(3)), text(unsized, R.id.widget_text_date))
        // The date three days ahead shows as "-3".
        assertEquals("-3", text(unsized, R.id.widget_text_leftDays))
        // Drawing the widget leaves exactly one settings row for its id.
        assertEquals(1, query("SELECT id FROM widget WHERE widget_id = $unsized").size)

        // Its own setting targets anniversary 8, so it shows Birthday even though Wedding comes
        // sooner.
        val target = place(AppWidgetDDay2x1Provider::class.java)
        setting(target, WidgetProvider.WidgetType.D_DAY_2X1.ordinal, 3L, "targetId" to 8)
        send(AppWidgetDDay2x1Provider::class.java)
        assertEquals("Birthday(30)", text(target, R.id.widget_text_title))
        // After this update the static pending id in AppWidgetDialog holds the target widget's id.
        assertEquals(target, ReflectionHelpers.getStaticField<Int>(AppWidgetDialog::class.java, "pendingWidgetId"))

        // The update schedules an RTC alarm 50 to 60 seconds from now.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC, alarm.type)
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 50_000..60_000)
    }

    /**
     * The second send must not change anything. After the rename, a send still shows the old title
     * until ENABLED is received, and then the next send redraws. Storing build number 15 leaves
     * the first following send unchanged, and the one after it redraws.
     */
    @Test
    fun aWidgetIsRedrawnOncePerStampUntilEnablingOrANewBuildClearsIt() {
        anniversary(7, "Wedding", today.plusDays(3), 2)
        val id = place(AppWidgetCustom2x1Provider::class.java)
        send(AppWidgetCustom2x1Provider::class.java)
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals("Wedding(2)", text(id, R.id.widget_text_first_title))

        query("UPDATE anniversary SET data = '{\"name\": \"Renamed\"}'")
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals("Wedding(2)", text(id, R.id.widget_text_first_title))
        send(AppWidgetCustom2x1Provider::class.java, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals("Renamed(2)", text(id, R.id.widget_text_first_title))

        query("UPDATE anniversary SET data = '{\"name\": \"Again\"}'")
        WidgetProvider.getPrefs(app).edit().putInt("buildNumber_custom_2x1", 15).apply()
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals("Renamed(2)", text(id, R.id.widget_text_first_title))
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals("Again(2)", text(id, R.id.widget_text_first_title))
    }

    @Test
    fun customWidgetsShowUpToTheirRowCountAndHideTheRest() {
        // The extra repeat a year ahead for anniversary 1 does not take a row. Anniversary n falls
        // n days ahead with count n, so rows read A1(1), A2(2), A3(3).
        insert("repeat", "date" to yyyyMMdd(today.plusYears(1)), "anniversary_id" to 1, "count" to 2)
        for (n in 1..7) anniversary(n, "A$n", today.plusDays(n.toLong()), n)
        val small = place(AppWidgetCustom2x1Provider::class.java)
        send(AppWidgetCustom2x1Provider::class.java)
        assertEquals(listOf("A1(1)", "A2(2)", "A3(3)"), listOf(R.id.widget_text_first_title, R.id.widget_text_second_title,
            R.id.widget_text_third_title).map { text(small, it) })
        assertEquals(dateText(today.plusDays(3)), text(small, R.id.widget_text_third_date))
        assertEquals("-3", text(small, R.id.widget_text_third_leftDays))

        // The 2x2 widget has at least six rows; the sixth is A6(6).
        val large = place(AppWidgetCustom2x2Provider::class.java)
        send(AppWidgetCustom2x2Provider::class.java)
        assertEquals("A6(6)", text(large, R.id.widget_text_sixth_title))

        // Only anniversary 1 remains, and cleared preferences let the next send redraw. The first
        // row stays visible while the empty rows become GONE.
        query("DELETE FROM anniversary WHERE id > 1")
        query("DELETE FROM repeat WHERE anniversary_id > 1")
        WidgetProvider.getPrefs(app).edit().clear().apply()
        send(AppWidgetCustom2x2Provider::class.java)
        val view = shadowOf(manager).getViewFor(large)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_first_layout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_second_layout).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_sixth_layout).visibility)
    }

    @Test
    fun deletingAWidgetRemovesSettingsOfIdsNoLongerPlaced() {
        // A DELETED broadcast for the 2x2 provider drops the 2x2 setting of unplaced id 99. It
        // keeps the placed id and id 98, whose type is 2x1; query returns each row as a list of
        // strings.
        val kept = place(AppWidgetCustom2x2Provider::class.java)
        setting(kept, WidgetProvider.WidgetType.CUSTOM_2X2.ordinal, 1L)
        setting(99, WidgetProvider.WidgetType.CUSTOM_2X2.ordinal, 1L)
        setting(98, WidgetProvider.WidgetType.CUSTOM_2X1.ordinal, 1L)
        send(AppWidgetCustom2x2Provider::class.java, AppWidgetManager.ACTION_APPWIDGET_DELETED)
        assertEquals(listOf(listOf("98"), listOf("$kept")), query("SELECT widget_id FROM widget ORDER BY widget_id"))
    }

    @Test
    fun timeSetAndAPackageUpdateRefreshAllWidgets() {
        // TIME_CHANGED yields three update broadcasts.
        val broadcasts = shadowOf(app).broadcastIntents
        fun updates() = broadcasts.count { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        TestSupport.idle()
        assertEquals(3, updates())

        // A package replacement clears all widget preferences, including this stamp. Its three
        // updates come after more than 1000 ms and by 1500 ms, bringing the count from 3 to 6.
        WidgetProvider.getPrefs(app).edit().putString("custom_2x1_5_update", "stamp").apply()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue(WidgetProvider.getPrefs(app).all.isEmpty())
        assertEquals(3, updates())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(6, updates())
    }

    @Test
    fun leftDaysCountsAcrossAYearEndAndALeapDay() {
        // The spans are one day across a year end, two days across 29 February 2024, one day in
        // non-leap 2023, and 26 years. The difference of day numbers must match ChronoUnit for
        // each pair.
        val pairs = listOf(LocalDate.of(2023, 12, 31) to LocalDate.of(2024, 1, 1), LocalDate.of(2024, 2, 28) to LocalDate.of(2024, 3, 1),
            LocalDate.of(2023, 2, 28) to LocalDate.of(2023, 3, 1), LocalDate.of(1999, 6, 15) to LocalDate.of(2025, 6, 15))
        for ((from, to) in pairs) {
            val days = AnniversaryDate.dayNumber(to.year, to.monthValue, to.dayOfMonth) -
                AnniversaryDate.dayNumberOf(AnniversaryDate().apply { repeatDate = yyyyMMdd(from) })
            assertEquals("$from -> $to", ChronoUnit.DAYS.between(from, to).toInt(), days)
        }
    }

    @Test
    fun weekdayArraysMatchDayOfWeekOnBothNumberings() {
        // 20240304 is Monday 4 March 2024, so adding 0 to 6 walks Monday through Sunday. The order
        // of names must match under both SDK values.
        val expected = listOf("월", "화", "수", "목", "금", "토", "일")
        for (sdk in listOf(25, 35)) {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            val names = (0..6).map { AnniversaryDate().apply { repeatDate = 20240304 + it }.getWeekdayName(app) }
            assertEquals("SDK $sdk", expected, names)
        }
    }
}
